// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), written from its callers.
// Shows the collection switch and the log lines through android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static FirebaseCrashlytics m_singleton;

    public static FirebaseCrashlytics getInstance() {
        if (m_singleton == null)
            m_singleton = new FirebaseCrashlytics();
        return m_singleton;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "collection enabled: " + enabled);
    }

    public synchronized void log(String message) {
        Log.i(TAG, "log: " + message);
    }
}
