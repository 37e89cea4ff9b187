// Stand-in for the Flurry Analytics SDK (com.flurry.android), written from its callers.
// Keeps the key, and shows the sessions and the events it is given through android.util.Log;
// events before init are dropped.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {
    private static final String TAG = "Flurry";
    private static String m_apiKey;

    private FlurryAgent() {
    }

    public static void setReportLocation(boolean reportLocation) {
        Log.i(TAG, "report location: " + reportLocation);
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setLogLevel(int level) {
    }

    public static void init(Context context, String apiKey) {
        m_apiKey = apiKey;
        Log.i(TAG, "init with key " + apiKey);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end");
    }

    public static void logEvent(String name) {
        logEvent(name, null);
    }

    public static void logEvent(String name, Map<String, String> params) {
        String event = name + " " + (params == null ? "{}" : new TreeMap<String, String>(params).toString());
        if (m_apiKey == null) {
            Log.i(TAG, "event dropped (not initialized): " + event);
            return;
        }
        Log.i(TAG, "event: " + event);
    }
}
