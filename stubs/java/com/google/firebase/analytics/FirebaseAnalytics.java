// Stand-in for Firebase Analytics (com.google.firebase.analytics), written from its callers.
// Keeps the collection switch and the events it collects, and shows them through android.util.Log;
// events logged while collection is off are dropped.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics m_singleton;
    private boolean m_collectionEnabled = true;
    private final List<String> m_events = new ArrayList<String>();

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
        m_events.add(name + " " + data);
        Log.i(TAG, "event: " + name + " " + data);
    }
}
