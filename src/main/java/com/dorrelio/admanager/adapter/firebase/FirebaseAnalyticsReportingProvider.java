/*
 * Sends analytics events to Firebase Analytics when the config enables it. initialize creates the
 * FirebaseAnalytics instance only when "analytics_enabled" is true. It sets collection from the
 * consent that ProviderManager holds at that moment, and setUserConsent updates it later. While
 * the instance is null, every report and consent call does nothing.
 */
package com.dorrelio.admanager.adapter.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.provider.ReportingProvider;

import org.json.JSONObject;

public class FirebaseAnalyticsReportingProvider extends ReportingProvider
{
    private FirebaseAnalytics m_firebaseAnalytics;

    /**
     * If "analytics_enabled" is absent or false, or getBoolean throws, m_firebaseAnalytics stays
     * null.
     */
    public void initialize(Activity activity, JSONObject params)
    {
        logDebugSecret("initialize with: " + params.toString());
        if (params.has("analytics_enabled")) {
            try {
                if (params.getBoolean("analytics_enabled")) {
                    m_firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                    m_firebaseAnalytics.setAnalyticsCollectionEnabled(ProviderManager.getInstance().getUserConsent());
                }
            } catch (Throwable t) {
                logError("error initializing: " + t.toString(), t);
            }
        } else {
            logDebug("not initialized");
        }
    }

    public void reportEvent(String name)
    {
        if (m_firebaseAnalytics != null) {
            try {
                // Plain events are logged with an empty Bundle rather than null parameters.
                m_firebaseAnalytics.logEvent(name, new Bundle());
            } catch (Throwable t) {
                logError("error in reportEvent: " + t.toString(), t);
            }
        }
    }

    public void reportEventWithData(String name, String dataName, String data)
    {
        if (m_firebaseAnalytics != null) {
            try {
                Bundle bundle = new Bundle();
                // Carries exactly one string parameter; a null dataName or data is passed through
                // as given.
                bundle.putString(dataName, data);
                m_firebaseAnalytics.logEvent(name, bundle);
            } catch (Throwable t) {
                logError("error in reportEvent: " + t.toString(), t);
            }
        }
    }

    /**
     * Conversion events go through the same logEvent call as plain events, with no extra
     * parameters.
     */
    public void reportConversionEvent(String name)
    {
        if (m_firebaseAnalytics != null) {
            try {
                m_firebaseAnalytics.logEvent(name, new Bundle());
            } catch (Throwable t) {
                logError("error in reportConversionEvent: " + t.toString(), t);
            }
        }
    }

    /**
     * Consent given before a successful initialize is not stored here; initialize reads it from
     * ProviderManager instead.
     */
    public void setUserConsent(Activity activity, boolean isConsentGranted)
    {
        try {
            if (m_firebaseAnalytics != null) {
                m_firebaseAnalytics.setAnalyticsCollectionEnabled(isConsentGranted);
            }
        } catch (Throwable t) {
            logError("error in setUserConsent: " + t.toString(), t);
        }
    }

    public String getId()
    {
        return "firebase";
    }
}
