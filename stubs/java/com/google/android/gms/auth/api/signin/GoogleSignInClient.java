// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInClient: the members this app calls.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    /** The sign-in request: an intent with action GoogleSignIn.ACTION_SIGN_IN, started for result by the app. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }
}
