// Stand-in for Firebase Auth's com.google.firebase.auth.AuthCredential: the members this app calls.
package com.google.firebase.auth;

public class AuthCredential {
    private final String m_provider;
    private final String m_token;

    AuthCredential(String provider, String token) {
        m_provider = provider;
        m_token = token;
    }

    public String getProvider() {
        return m_provider;
    }

    String getToken() {
        return m_token;
    }
}
