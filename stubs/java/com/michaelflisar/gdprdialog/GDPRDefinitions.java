// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), written from its callers.
package com.michaelflisar.gdprdialog;

/**
 * Each network here carries only a display name, which showDialog joins into its message; the real
 * entries also hold policy links.
 */
public class GDPRDefinitions {
    public static final GDPRNetwork ADMOB = new GDPRNetwork("AdMob");
    public static final GDPRNetwork ADCOLONY = new GDPRNetwork("AdColony");
    public static final GDPRNetwork APPLOVIN = new GDPRNetwork("AppLovin");
    public static final GDPRNetwork APPSFLYER = new GDPRNetwork("AppsFlyer");
    public static final GDPRNetwork CHARTBOOST = new GDPRNetwork("Chartboost");
    public static final GDPRNetwork CRASHLYTICS = new GDPRNetwork("Crashlytics");
    public static final GDPRNetwork FIREBASE_DATABASE = new GDPRNetwork("Firebase Database");
    public static final GDPRNetwork FIREBASE_CRASH = new GDPRNetwork("Firebase Crash");
    public static final GDPRNetwork FIREBASE_ANALYTICS = new GDPRNetwork("Firebase Analytics");
    public static final GDPRNetwork FLURRY = new GDPRNetwork("Flurry");
    public static final GDPRNetwork GOOGLE_ANALYTICS = new GDPRNetwork("Google Analytics");
    public static final GDPRNetwork IRONSOURCE = new GDPRNetwork("ironSource");
    public static final GDPRNetwork KIDOZ = new GDPRNetwork("Kidoz");
    public static final GDPRNetwork UNITY = new GDPRNetwork("Unity");
    public static final GDPRNetwork VUNGLE = new GDPRNetwork("Vungle");
    public static final GDPRNetwork YOUAPPI = new GDPRNetwork("YouAppi");
}
