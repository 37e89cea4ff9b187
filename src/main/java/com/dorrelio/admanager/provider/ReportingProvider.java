/*
 * Fixes the type to "reporting". Subclasses must report plain events and key/value events, while
 * conversion events do nothing by default.
 */
package com.dorrelio.admanager.provider;

public abstract class ReportingProvider extends Provider {
    @Override
    public String getType() {
        return "reporting";
    }

    public abstract void reportEvent(String eventName);
    public abstract void reportEventWithData(String eventName, String key, String value);
    public void reportConversionEvent(String eventName) { }
}
