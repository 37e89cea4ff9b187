// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): called members only.
package com.google.android.gms.ads;

public class AdError {
    private final int m_code;
    private final String m_message;

    public AdError(int code, String message) {
        m_code = code;
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }

    @Override
    public String toString() {
        return m_code + ": " + m_message;
    }
}
