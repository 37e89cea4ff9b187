// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser: the members this app calls.
package com.google.firebase.auth;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * The real FirebaseUser is abstract; this stub is a concrete class holding values fixed at
 * sign-in.
 */
public class FirebaseUser implements UserInfo {
    private final String m_uid;
    private final Uri m_photoUrl;
    private final String m_providerId;
    private final String m_accountId;

    FirebaseUser(String uid, Uri photoUrl, String providerId, String accountId) {
        m_uid = uid;
        m_photoUrl = photoUrl;
        m_providerId = providerId;
        m_accountId = accountId;
    }

    @Override
    public String getUid() {
        return m_uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    public Uri getPhotoUrl() {
        return m_photoUrl;
    }

    /** This user's "firebase" entry, then the sign-in provider's entry (facebook.com or google.com). */
    public List<? extends UserInfo> getProviderData() {
        return Arrays.asList(this, new UserInfo() {
            @Override
            public String getProviderId() {
                return m_providerId;
            }

            @Override
            public String getUid() {
                return m_accountId;
            }
        });
    }
}
