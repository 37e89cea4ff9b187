/*
 * Base class for the ad manager's providers. Each provider names an id and a type, and gets log
 * helpers tagged "id.type". Consent, sub-provider registration and initialization do nothing by
 * default, so subclasses override only what they need.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import org.json.JSONObject;

public abstract class Provider extends Worker {
    public abstract String getId();
    public abstract String getType();

    public boolean isConsentRequired() { return false; }
    public void setUserConsent(final Activity activity, boolean bHasUserConsent) { }
    public void registerSubProviders() { }
    public void initialize(final Activity activity, JSONObject jsonProviderConfig) { }

    /**
     * The tag combines both abstract getters. For example, id "x" with type "reporting" gives
     * "x.reporting", which Log then prefixes with "Ads.".
     */
    public void logDebugSecret(final String sMessage) {
        Log.ds(getId() + "." + getType(), sMessage);
    }

    public void logDebug(final String sMessage) {
        Log.d(getId() + "." + getType(), sMessage);
    }

    public void logDebug(final String sMessage, final Throwable t) {
        Log.d(getId() + "." + getType(), sMessage, t);
    }

    public void logError(final String sMessage) {
        Log.e(getId() + "." + getType(), sMessage);
    }

    public void logError(final String sMessage, final Throwable t) {
        Log.e(getId() + "." + getType(), sMessage, t);
    }
}
