// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInAccount: the members this app calls.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String m_id;
    private final String m_idToken;
    private final String m_email;
    private final String m_displayName;
    private final Uri m_photoUrl;

    GoogleSignInAccount(String id, String idToken, String email, String displayName, Uri photoUrl) {
        m_id = id;
        m_idToken = idToken;
        m_email = email;
        m_displayName = displayName;
        m_photoUrl = photoUrl;
    }

    public String getId() {
        return m_id;
    }

    public String getIdToken() {
        return m_idToken;
    }

    public String getEmail() {
        return m_email;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public Uri getPhotoUrl() {
        return m_photoUrl;
    }
}
