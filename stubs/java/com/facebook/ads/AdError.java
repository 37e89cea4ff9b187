// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk): called members only.
package com.facebook.ads;

public class AdError {
    private final String m_message;

    public AdError(String message) {
        m_message = message;
    }

    public String getErrorMessage() {
        return m_message;
    }
}
