/*
 * Reports events to Flurry analytics, keyed by the "api_key" config value. initialize configures
 * the agent and stores the key. That stored key gates every later call: session start and stop on
 * activity lifecycle, and plain or single-parameter event logging. Without a key, all methods do
 * nothing.
 */
package com.dorrelio.admanager.adapter.flurry;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.dorrelio.admanager.provider.ReportingProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FlurryReportingProvider extends ReportingProvider
{
    /**
     * Null until initialize succeeds; this is the only state the other methods check.
     */
    private String m_apiKey;

    public void initialize(Activity activity, JSONObject params)
    {
        logDebugSecret("initialize with: " + params.toString());
        if (params.has("api_key")) {
            try {
                String apiKey = params.getString("api_key");
                if (apiKey != null) {
                    m_apiKey = apiKey;
                    // Location reporting is off and SDK logging is verbose; these are set before
                    // init.
                    FlurryAgent.setReportLocation(false);
                    FlurryAgent.setLogEnabled(true);
                    FlurryAgent.setLogLevel(Log.VERBOSE);
                    FlurryAgent.init(activity, m_apiKey);
                }
            } catch (Throwable t) {
                logError("error initializing: " + t.toString(), t);
            }
        } else {
            logDebug("not initialized");
        }
    }

    /**
     * Starts a Flurry session each time the activity starts, and onActivityStop ends it, so the
     * two must be called in pairs.
     */
    public void onActivityStart(Activity activity)
    {
        if (m_apiKey != null) {
            FlurryAgent.onStartSession(activity, m_apiKey);
        }
    }

    public void onActivityStop(Activity activity)
    {
        if (m_apiKey != null) {
            FlurryAgent.onEndSession(activity);
        }
    }

    public void reportEvent(String name)
    {
        if (m_apiKey != null) {
            try {
                FlurryAgent.logEvent(name);
            } catch (Throwable t) {
                logError("error in reportEvent: " + t.toString(), t);
            }
        }
    }

    public void reportEventWithData(String name, String dataName, String data)
    {
        if (m_apiKey != null) {
            try {
                // A one-entry map holding the single named parameter for this event.
                Map<String, String> params = new HashMap<String, String>();
                params.put(dataName, data);
                FlurryAgent.logEvent(name, params);
            } catch (Throwable t) {
                logError("error in reportEvent: " + t.toString(), t);
            }
        }
    }

    /**
     * Always true, unlike the Firebase provider, which does not override it here.
     */
    public boolean isConsentRequired()
    {
        return true;
    }

    public String getId()
    {
        return "flurry";
    }
}
