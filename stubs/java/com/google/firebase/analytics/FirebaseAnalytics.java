// Stand-in for Firebase Analytics (com.google.firebase.analytics), written from its callers.
// Keeps the collection switch, and shows the events it collects through android.util.Log;
// events logged while collection is off are dropped.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics m_singleton;
    private boolean m_collectionEnabled = true;

    public static FirebaseAnalytics getInstance(Context context) {
        if (m_singleton == null)
            m_singleton = new FirebaseAnalytics();
        return m_singleton;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        m_collectionEnabled = enabled;
        Log.i(TAG, "collection enabled: " + enabled);
    }

    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> data = new TreeMap<String, Object>();
        if (params != null) {
            for (String key : params.keySet())
                data.put(key, params.get(key));
        }
        if (!m_collectionEnabled) {
            Log.i(TAG, "event dropped (collection off): " + name + " " + data);
            return;
        }
        Log.i(TAG, "event: " + name + " " + data);
    }
}
