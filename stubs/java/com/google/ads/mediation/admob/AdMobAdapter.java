// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): called members only.
package com.google.ads.mediation.admob;

/** Only its class object is used, as the key of the network extras bundle. */
public class AdMobAdapter {
}
