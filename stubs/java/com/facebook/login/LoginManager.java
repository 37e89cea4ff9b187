// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (login): the members this app calls.
// Login starts an activity for result (action ACTION_LOGIN, request code REQUEST_CODE); the result
// handed to the CallbackManager is: RESULT_OK with extras "token" and "id" a signed-in user,
// RESULT_OK without them an error, anything else a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int REQUEST_CODE = 64206;

    private static LoginManager s_instance;

    public static synchronized LoginManager getInstance() {
        if (s_instance == null) {
            s_instance = new LoginManager();
        }
        return s_instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Handler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                    return;
                }
                String token = data != null ? data.getStringExtra("token") : null;
                String id = data != null ? data.getStringExtra("id") : null;
                if (token == null || id == null) {
                    callback.onError(new FacebookException("login result without token or id"));
                    return;
                }
                AccessToken accessToken = new AccessToken(token, id);
                AccessToken.setCurrentAccessToken(accessToken);
                Profile.setCurrentProfile(new Profile(id));
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
