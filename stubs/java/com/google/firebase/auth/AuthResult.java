// Stand-in for Firebase Auth's com.google.firebase.auth.AuthResult: the members this app calls.
package com.google.firebase.auth;

public interface AuthResult {
}
