// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (core): the members this app calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationSuffix(String suffix) {
    }
}
