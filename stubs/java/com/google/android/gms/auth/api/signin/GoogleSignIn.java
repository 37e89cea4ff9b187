// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignIn: the members this app calls.
// The sign-in result data is a signed-in account when it carries the extras "token" (the ID token)
// and "id" ("photo" optional); no data or no such extras is a cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** The status of a cancelled sign-in. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount s_lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String token = data != null ? data.getStringExtra("token") : null;
        String id = data != null ? data.getStringExtra("id") : null;
        if (token == null || id == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "sign-in cancelled"));
        }
        String photo = data.getStringExtra("photo");
        GoogleSignInAccount account = new GoogleSignInAccount(id, token, photo != null ? Uri.parse(photo) : null);
        s_lastAccount = account;
        return Tasks.forResult(account);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return s_lastAccount;
    }
}
