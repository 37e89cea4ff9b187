// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): called members only.
package com.google.android.gms.ads;

public class AdError {
    private final String m_message;

    public AdError(String message) {
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }
}
