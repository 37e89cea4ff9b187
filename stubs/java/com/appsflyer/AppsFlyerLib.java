// Stand-in for the AppsFlyer SDK's AppsFlyerLib: keeps the key, the tracking state and every
// tracked event with its values, and logs each call. Nothing is sent anywhere.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static AppsFlyerLib m_instance;

    private String m_devKey;
    private boolean m_tracking;
    private final List<String> m_calls = new ArrayList<>();
    private final List<Event> m_events = new ArrayList<>();

    /** One tracked event. */
    public static class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (m_instance == null) {
            m_instance = new AppsFlyerLib();
        }
        return m_instance;
    }

    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        m_devKey = devKey;
        record("init " + devKey);
        return this;
    }

    public synchronized void startTracking(Application application) {
        m_tracking = true;
        record("startTracking");
    }

    public synchronized void stopTracking(boolean isTrackingStopped, Context context) {
        m_tracking = !isTrackingStopped;
        record("stopTracking " + isTrackingStopped);
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> values = (eventValues == null) ? new HashMap<>() : new HashMap<>(eventValues);
        m_events.add(new Event(eventName, values));
        record("trackEvent " + eventName + " " + values);
    }

    // what the stand-in kept, for tests

    public synchronized String getDevKey() {
        return m_devKey;
    }

    public synchronized boolean isTracking() {
        return m_tracking;
    }

    /** Each call as logged, e.g. "init KEY", "startTracking", "stopTracking true", "trackEvent NAME {k=v}". */
    public synchronized List<String> calls() {
        return new ArrayList<>(m_calls);
    }

    public synchronized List<Event> events() {
        return new ArrayList<>(m_events);
    }

    private void record(String call) {
        m_calls.add(call);
        Log.i(TAG, call + " (tracking: " + m_tracking + ")");
    }
}
