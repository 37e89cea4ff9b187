// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInAccount: the members this app calls.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Only the id, ID token and photo; the real account also has email and names.
 */
public class GoogleSignInAccount {
    private final String m_id;
    private final String m_idToken;
    private final Uri m_photoUrl;

    GoogleSignInAccount(String id, String idToken, Uri photoUrl) {
        m_id = id;
        m_idToken = idToken;
        m_photoUrl = photoUrl;
    }

    public String getId() {
        return m_id;
    }

    public String getIdToken() {
        return m_idToken;
    }

    public Uri getPhotoUrl() {
        return m_photoUrl;
    }
}
