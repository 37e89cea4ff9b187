// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk): called members only.
package com.facebook.ads;

public class AdError {
    private final int m_code;
    private final String m_message;

    public AdError(int code, String message) {
        m_code = code;
        m_message = message;
    }

    public String getErrorMessage() {
        return m_message;
    }
}
