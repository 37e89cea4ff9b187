// Stand-in for the Facebook SDK's com.facebook.AccessToken (core): the members this app calls.
package com.facebook;

public class AccessToken {
    private static AccessToken s_current;

    private final String m_token;
    private final String m_userId;

    public AccessToken(String token, String userId) {
        m_token = token;
        m_userId = userId;
    }

    public String getToken() {
        return m_token;
    }

    public String getUserId() {
        return m_userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return s_current;
    }

    /**
     * Only sets the field, while the Facebook SDK also caches the token and broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        s_current = token;
    }
}
