// Stand-in for Firebase Auth's com.google.firebase.auth.UserInfo: the members this app calls.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();

    String getUid();
}
