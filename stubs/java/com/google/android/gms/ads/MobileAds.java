// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): called members only.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/** Starting the SDK only logs; ads load without it. */
public class MobileAds {
    public static void initialize(Context context) {
        Log.d("MobileAdsStub", "initialize");
    }
}
