// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), written from its callers.
// Keeps the collection switch and the log lines, and shows both through android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static FirebaseCrashlytics m_singleton;
    private boolean m_collectionEnabled;
    private final List<String> m_lines = new ArrayList<String>();

    public static FirebaseCrashlytics getInstance() {
        if (m_singleton == null)
            m_singleton = new FirebaseCrashlytics();
        return m_singleton;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        m_collectionEnabled = enabled;
        Log.i(TAG, "collection enabled: " + enabled);
    }

    public synchronized void log(String message) {
        m_lines.add(message);
        Log.i(TAG, "log: " + message);
    }
}
