// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth: the members this app calls.
// A credential is checked against the sign-in stand-ins' current account (the Facebook access token,
// the last Google account); the user's uid follows from provider and account id. Auth state
// listeners are called on the main looper: once when added, and on each sign-in and sign-out.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth s_instance;

    private final List<AuthStateListener> m_listeners = new ArrayList<AuthStateListener>();
    private FirebaseUser m_currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (s_instance == null) {
            s_instance = new FirebaseAuth();
        }
        return s_instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return m_currentUser;
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        m_listeners.add(listener);
        notifyListener(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        m_listeners.remove(listener);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<AuthResult>();
        String accountId = null;
        Uri photoUrl = null;
        if (FacebookAuthProvider.PROVIDER_ID.equals(credential.getProvider())) {
            AccessToken token = AccessToken.getCurrentAccessToken();
            // Unlike the real service, which verifies tokens with the provider, a credential
            // passes only if it equals the token the local sign-in stub currently holds.
            if (token != null && token.getToken().equals(credential.getToken())) {
                accountId = token.getUserId();
                photoUrl = Uri.parse("https://graph.facebook.com/" + accountId + "/picture");
            }
        } else if (GoogleAuthProvider.PROVIDER_ID.equals(credential.getProvider())) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
            if (account != null && account.getIdToken().equals(credential.getToken())) {
                accountId = account.getId();
                photoUrl = account.getPhotoUrl();
            }
        }
        if (accountId == null) {
            source.setException(new Exception("The supplied auth credential is invalid"));
            return source.getTask();
        }
        String key = credential.getProvider() + ":" + accountId;
        // The uid is derived locally as a name-based UUID of "provider:accountId" with its dashes
        // removed, so one account always maps to the same uid; the real service assigns uids on
        // its servers.
        String uid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        final FirebaseUser user = new FirebaseUser(uid, photoUrl, credential.getProvider(), accountId);
        setCurrentUser(user);
        source.setResult(new AuthResult() { });
        return source.getTask();
    }

    public void signOut() {
        setCurrentUser(null);
    }

    private synchronized void setCurrentUser(FirebaseUser user) {
        m_currentUser = user;
        for (AuthStateListener listener : m_listeners) {
            notifyListener(listener);
        }
    }

    private void notifyListener(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseAuth.this) {
                    if (!m_listeners.contains(listener)) {
                        return;
                    }
                }
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
