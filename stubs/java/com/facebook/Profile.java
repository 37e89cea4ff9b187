// Stand-in for the Facebook SDK's com.facebook.Profile (core): the members this app calls.
package com.facebook;

import android.net.Uri;

public class Profile {
    private static Profile s_current;

    private final String m_id;

    public Profile(String id) {
        m_id = id;
    }

    public String getId() {
        return m_id;
    }

    /** The Graph picture address of this user at the given size (only text: nothing fetches it here). */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + m_id + "/picture?width=" + width + "&height=" + height);
    }

    public static Profile getCurrentProfile() {
        return s_current;
    }

    public static void setCurrentProfile(Profile profile) {
        s_current = profile;
    }
}
