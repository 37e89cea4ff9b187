/*
 * Hosts the game's one Android activity and exposes its services to the game through static
 * methods that go through the static m_activity and m_store. onCreate shows a white splash layer
 * and reads two manifest meta-data values that choose the store and the log-in flow. It then sets
 * up Facebook, Google sign-in, Firebase auth and database, and the ad and consent ProviderManager.
 * Log-in runs from doUserLogin through Facebook or Google to a Firebase credential sign-in, and
 * the auth state listener added in onStart updates the signed-in fields and reports each status
 * change. Ad readiness arrives as ProviderManager callbacks that set static flags and pass events
 * on through enqueueUserEvent, and Crashlytics logging starts only once ProviderManager reports
 * that it has initialized.
 */
package com.dorrelio.bubble;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;
import com.dorrelio.admanager.provider.EventListener;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.grumpy.GrumpyActivity;
import com.dorrelio.grumpy.Log;
import com.dorrelio.grumpy.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the GDPR callback so the consent library can reach the activity; both callbacks hand
 * their data straight to ProviderManager together with this activity.
 */
public class MainActivity extends GrumpyActivity implements GDPR.IGDPRCallback {

    // the tag used for all log output - this allows you to easily filter the log output down to just your messages
    private static final String TAG = "Grumpy";

    /**
     * Set first in onCreate and never cleared by this class, so static helpers called from the
     * game reach the most recently created instance. Many static methods check it for null and
     * return a default or do nothing when no activity exists yet.
     */
    private static MainActivity m_activity;
    /**
     * Store backend for in-app purchases. It stays null when the manifest names a store other than
     * googleplay or when setup throws, and onDestroy sets it back to null, so every purchase
     * helper checks it and falls back to false, "" or no action.
     */
    private static AndroidStore m_store;

    /**
     * Store name read from manifest meta-data in onCreate, or null when absent; getInAppMarketId
     * reports googleplay in the null case.
     */
    private String m_market;

    /**
     * Shared by the Facebook login callback and the share dialog callback; both only hear back
     * because onActivityResult passes every result to this manager.
     */
    private CallbackManager m_fbCallbackManager;
    private GoogleSignInClient m_googleSignInClient;
    private FirebaseAuth m_auth;
    private DatabaseReference m_database;
    /**
     * Built in onCreate, added in onStart and removed in onStop, so sign-in changes reach the
     * fields below only while the activity is started.
     */
    private FirebaseAuth.AuthStateListener m_authListener;

    /**
     * Request code for the Google sign-in intent; onActivityResult matches it to pick Google
     * results out from everything else it receives.
     */
    private static final int RC_GOOGLE_SIGN_IN = 2101;

    /**
     * True from the start of a Facebook log-in until the auth listener fires or Facebook reports
     * cancel or error. While true, getUserLoginStatus reports LOGGING_IN even if a user id is
     * stored.
     */
    private boolean m_isUserLoggingIn;
    /**
     * Firebase uid of the signed-in user, or null when signed out; whether it is null decides
     * LOGGED_IN versus LOGGED_OUT and whether getSignedInUserDetails includes an id.
     */
    private String m_signedInUserId;
    private String m_signedInUserPhotoUrl;

    /**
     * True when the dg_multi_login meta-data is non-zero; doUserLogin then shows the bottom sheet
     * offering Facebook and Google, otherwise it goes straight to Facebook.
     */
    private boolean m_hasMultiLogin;

    /**
     * Guards removeSplashScreenInternal so the fade runs at most once. It is set only after the
     * splash view was added without an exception, so a failed splash never triggers a fade.
     */
    private boolean m_splashVisible;
    private RelativeLayout m_splashImageOuterLayout;
    private StretchyImageView m_splashImageView;

    /**
     * Static so the static show and hide helpers can reach it; it is only read or written inside
     * runOnUiThread blocks, which keeps all access on the UI thread.
     */
    private static RelativeLayout m_loadingSpinnerLayout;
    private static boolean m_isLoadingSpinnerShowing;

    /**
     * Set once by installCrashlytics. Ad and server callbacks check it before reporting events, so
     * callbacks arriving before ProviderManager initialization write only a local log line.
     */
    private static boolean m_isCrashlyticsInitialized;
    /**
     * Cached ad availability, written by the ProviderManager listener callbacks and read by the
     * matching is...Ready getters; as static booleans all three start false.
     */
    private static boolean m_isInterstitialAdReady;
    private static boolean m_isRewardedAdReady;
    private static boolean m_isOfferwallReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so static helpers reached while the base class creates
        // itself already find this instance.
        m_activity = this;
        super.onCreate(savedInstanceState);

        // force portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // show splash screen while starting interactive
        // note that we cannot start Crashlytics yet!
        try {
            // create the layout parameters
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // MATCH_PARENT with CENTER_IN_PARENT makes the image view fill the outer layout, and
            // FIT_CENTER below then letterboxes the picture on the white background.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            // create the image view
            m_splashImageView = new StretchyImageView(this);
            // A weight of 1.0 makes StretchyImageView keep its full measured width and derive its
            // height from the drawable's aspect ratio.
            m_splashImageView.setWeight(1.0f);
            m_splashImageView.setLayoutParams(layoutParams);

            // set the image
            InputStream splash = getAssets().open("splash.jpg");
            // The asset is decoded once into a Drawable and the stream closed right after. If the
            // asset is missing, open throws, the catch below skips the rest of the splash setup
            // and m_splashVisible stays false.
            Drawable image = Drawable.createFromStream(splash, null);
            splash.close();
            // Filtering smooths the bitmap when FIT_CENTER scales it up or down to the screen
            // size.
            image.setFilterBitmap(true);
            m_splashImageView.setImageDrawable(image);
            m_splashImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // create the outer layout to house the image view
            RelativeLayout.LayoutParams outerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            m_splashImageOuterLayout = new RelativeLayout(this);
            m_splashImageOuterLayout.setLayoutParams(layoutParams);
            m_splashImageOuterLayout.setBackgroundColor(Color.WHITE);
            m_splashImageOuterLayout.addView(m_splashImageView, layoutParams);
            // Once the layer is attached, its layout params are replaced by fresh MATCH_PARENT
            // params with top and bottom margins taken from the display cutout heights, so the
            // splash sits between the cutouts rather than under them.
            m_splashImageOuterLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    final int[] heights = m_activity.getDisplayCutoutHeights();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    // Index 0 is used as the top margin and index 1 as the bottom; for example
                    // heights {80, 0} give an 80-pixel top margin and no bottom margin.
                    params.setMargins(0, heights[0], 0, heights[1]);
                    v.setLayoutParams(params);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            // Added with outerLayoutParams; this replaces the params set on the layout a few lines
            // above.
            m_activity.getRootLayout().addView(m_splashImageOuterLayout, outerLayoutParams);

            // track that the splashscreen is being shown
            Log.d(TAG, "splashscreen is visible");
            m_splashVisible = true;

        } catch (Throwable ex) {
            // Catching Throwable keeps a missing or undecodable splash asset from stopping the
            // rest of onCreate; the app then simply starts without a splash.
            Log.e(TAG, "exception adding splashscreen view: " + ex.toString(), ex);
        }

        // check which store version is running
        String market = null;

        try {
            // metaData is null when the manifest declares no meta-data at all; the resulting
            // exception is swallowed and market stays null, which the next block treats as
            // googleplay.
            market = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("dorrelio.store");
        } catch (Exception e) {
            // ignore
        }

        m_market = market;

        // initialize in-app purchases
        try {
            // A null market means the default store, so only a missing value or googleplay in any
            // letter case creates the Google store; any other value creates no store and purchases
            // stay disabled.
            if (market == null || market.equalsIgnoreCase("googleplay")) {
                Log.d(TAG, "initialize google play store");
                m_store = new AndroidStoreGoogle(m_activity);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "exception setting up in-app purchases: " + ex.toString(), ex);
            m_store = null;
        }

        // check whether to use an alternative user log-in flow
        int multiLogin = 0;

        try {
            // getInt with default 0 returns 0 when the key is absent, and a missing meta-data
            // bundle throws and is ignored, so the single Facebook log-in flow is the default.
            multiLogin = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("dg_multi_login", 0);
        } catch (Exception e) {
            // ignore
        }

        if (multiLogin != 0) {
            m_hasMultiLogin = true;
        } else {
            m_hasMultiLogin = false;
        }

        // initialize Facebook
        try {
            // A failure anywhere in Facebook setup leaves m_fbCallbackManager null, which
            // onActivityResult tolerates; the remaining setup steps still run because each has its
            // own catch.
            FacebookSdk.sdkInitialize(getApplicationContext());
            // The suffix is the last segment of the package name, the same value that keys this
            // app's per-user data in the database.
            FacebookSdk.setApplicationSuffix(getAppArtSetName());

            // initialize app events
            AppEventsLogger.activateApp(getApplication());

            m_fbCallbackManager = CallbackManager.Factory.create();
        } catch (Throwable ex) {
            Log.e(TAG, "exception initializing Facebook SDK: " + ex.toString(), ex);
        }

        // initialize Google for User Login
        try {
            // The ID token is requested because handleGoogleSignInWithAccount builds the Firebase
            // credential from it; the email is requested as well.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .build();

            // Build a GoogleSignInClient with the options specified by gso.
            m_googleSignInClient = GoogleSignIn.getClient(this, gso);

        } catch (Throwable ex) {
            Log.e(TAG, "exception initializing Google Sign In: " + ex.toString(), ex);
        }

        // initialize Firebase
        try {
            // A failure here leaves m_auth null, which makes hasUserLogin false and turns logout
            // and both credential sign-ins into no-ops.
            m_auth = FirebaseAuth.getInstance();
            m_database = FirebaseDatabase.getInstance().getReference();

            // track the auth state
            m_authListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    String provider = null;
                    if (user != null) {
                        m_signedInUserId = user.getUid();
                        m_isUserLoggingIn = false;
                        Uri photoUrl = user.getPhotoUrl();
                        m_signedInUserPhotoUrl = photoUrl != null ? photoUrl.toString() : null;

                        try {
                            // Of the linked providers, the last one whose id is not firebase wins;
                            // for a user who signed in only through Facebook this yields
                            // facebook.com.
                            for (UserInfo profile : user.getProviderData()) {
                                String pid = profile.getProviderId();
                                if (pid != null && !pid.equals("firebase")) {
                                    provider = pid;
                                }
                            }
                        } catch (Throwable ex) {
                        }

                        // now check if we got data for the Facebook provider
                        if (provider != null && provider.equals("facebook.com")) {
                            // The Facebook picture is requested at 100 by 100 and replaces the
                            // Firebase photo URL only when the profile, its id and the URL are all
                            // non-empty; any exception keeps the Firebase URL.
                            try {
                                Profile fbProfile = Profile.getCurrentProfile();
                                if (fbProfile != null) {
                                    String fbId = fbProfile.getId();
                                    if (fbId != null && fbId.length() != 0) {
                                        String fbPhotoUrl = fbProfile.getProfilePictureUri(100, 100).toString();
                                        if (fbPhotoUrl != null && fbPhotoUrl.length() != 0) {
                                            // the Facebook profile photo URL has precedence over the Firebase UserInfo photo URL
                                            m_signedInUserPhotoUrl = fbPhotoUrl;
                                        }
                                    }
                                }
                            } catch (Throwable ex) {
                            }
                        }

                        Log.d(TAG, "Firebase onAuthStateChanged: signed_in with uid " + m_signedInUserId);

                        // Reports LOGGED_IN here, since m_isUserLoggingIn was just cleared and the
                        // uid set.
                        enqueueUserEvent("userLoginStatusChanged", getUserLoginStatus());

                    } else {
                        m_signedInUserId = null;
                        m_signedInUserPhotoUrl = null;
                        m_isUserLoggingIn = false;

                        Log.d(TAG, "Firebase onAuthStateChanged: signed_out");

                        // Reports LOGGED_OUT, which also ends any pending log-in that was showing
                        // as LOGGING_IN.
                        enqueueUserEvent("userLoginStatusChanged", getUserLoginStatus());
                    }
                }
            };


        } catch (Throwable ex) {
            Log.e(TAG, "exception initializing Firebase SDK: " + ex.toString(), ex);
        }

        // create provider manager
        if (!ProviderManager.getInstance().isCreated()) {
            ProviderManager.getInstance().setEventListener(getProviderManagerEventListener());
            ProviderManager.getInstance().onCreate(this, "game-backend.example");
        }

        initializeEngageEvents(this);
    }

    @Override
    protected void onDestroy() {
        // Clearing the static m_store makes every purchase helper fall back to false or "" until a
        // new activity creates a store.
        if (m_store != null) {
            m_store.onDestroy();
        }
        m_store = null;

        super.onDestroy();

        ProviderManager.getInstance().onDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // start auth state listener
        try {
            // Both null checks cover a failed Firebase setup. Firebase calls a newly added
            // listener with the current state, so the user fields and status are refreshed on
            // every start.
            if (m_auth != null && m_authListener != null) {
                m_auth.addAuthStateListener(m_authListener);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "exception starting Firebase auth state listener: " + ex.toString(), ex);
        }

        if (m_store != null) {
            m_store.onStart();
        }

        ProviderManager.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        if (m_store != null) {
            m_store.onStop();
        }

        // stop auth state listener
        try {
            // While stopped the listener is removed, so a sign-in that finishes in the background
            // is picked up when onStart adds it again.
            if (m_auth != null && m_authListener != null) {
                m_auth.removeAuthStateListener(m_authListener);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "exception starting Firebase auth state listener: " + ex.toString(), ex);
        }

        super.onStop();

        ProviderManager.getInstance().onStop(this);
    }

    @Override
    protected void onPause() {
        if (m_store != null) {
            m_store.onPause();
        }
        super.onPause();

        ProviderManager.getInstance().onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (m_store != null) {
            m_store.onResume();
        }

        ProviderManager.getInstance().onResume(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every receiver gets every result and is left to ignore request codes that are not its
        // own; the Google code is handled last, after the base class.
        if (m_store != null) {
            m_store.onActivityResult(requestCode, resultCode, data);
        }

        if (m_fbCallbackManager != null) {
            m_fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_GOOGLE_SIGN_IN) {
            try {
                // getResult with ApiException.class throws when sign-in failed or was cancelled;
                // the catch only logs, and no status event is sent for Google failures.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                GoogleSignInAccount account = task.getResult(ApiException.class);
                handleGoogleSignInWithAccount(account);
            } catch (Throwable ex) {
                Log.e(TAG, "error in onActivityResult: " + ex.toString(), ex);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // ProviderManager gets the first chance at back presses; only when it returns false does
        // the activity's default back handling run.
        if (!ProviderManager.getInstance().onBackPressed(this))
            super.onBackPressed();
    }

    /**
     * Consent library callbacks go straight to ProviderManager along with this activity, which
     * decides what to show and store.
     */
    @Override
    public void onConsentNeedsToBeRequested(GDPRPreperationData consentData) {
        ProviderManager.getInstance().onConsentNeedsToBeRequested(this, consentData);
    }

    @Override
    public void onConsentInfoUpdate(GDPRConsentState consent, boolean isNewState) {
        ProviderManager.getInstance().onConsentInfoUpdate(this, consent, isNewState);
    }

    /**
     * Runs once, from ProviderManager's onInitialize callback. Enabling collection and swapping
     * the logger sends later log output into Crashlytics as well, and the flag lets the listener
     * callbacks start reporting events.
     */
    private void installCrashlytics() {
        if (!m_isCrashlyticsInitialized) {
            m_isCrashlyticsInitialized = true;

            // initialize Firebase Crashlytics
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

            // set the logger to route Log calls into Crashlytics
            Log.setLogger(new BubbleLogger());

            Log.d(TAG, "Crashlytics initialized");
        }
    }

    /**
     * Returns "" rather than null when no activity exists, so getAppArtSetName and the database
     * paths built from it never see null.
     */
    public static String getAppPackageName() {
        if (m_activity != null)
            return m_activity.getPackageName();
        return "";
    }

    /**
     * Worked example: "com.dorrelio.bubble" gives "bubble". A name with no dot is returned
     * whole, and with no activity the result is "".
     */
    public static String getAppArtSetName() {
        // use the last segment of the package name
        String appPackageName = getAppPackageName();
        int n = appPackageName.lastIndexOf('.');
        if (n >= 0)
            appPackageName = appPackageName.substring(n + 1);
        return appPackageName;
    }

    /**
     * Marks logging-in and reports it before the Facebook screen opens. Success hands the token to
     * Firebase and leaves the status to the auth listener, while cancel and error clear the flag
     * themselves because no auth state change follows them.
     */
    private void startFacebookUserLogin() {
        try {
            // Only the public profile and email read permissions are requested.
            List<String> permissionNeeds = Arrays.asList("public_profile", "email");

            Log.d(TAG, "facebook: start login");

            m_isUserLoggingIn = true;

            enqueueUserEvent("userLoginStatusChanged", getUserLoginStatus());

            LoginManager.getInstance().registerCallback(m_fbCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResults) {
                            Log.d(TAG, "facebook: login successful: " + loginResults);
                            handleFacebookAccessToken(loginResults.getAccessToken());
                        }

                        @Override
                        public void onCancel() {
                            Log.e(TAG, "facebook: login canceled");
                            m_isUserLoggingIn = false;
                            enqueueUserEvent("userLoginStatusChanged", getUserLoginStatus());
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.e(TAG, "facebook: login failed error");
                            m_isUserLoggingIn = false;
                            enqueueUserEvent("userLoginStatusChanged", getUserLoginStatus());
                        }
                    });

            // The result comes back through onActivityResult into m_fbCallbackManager, which
            // dispatches to the callback registered just above.
            LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
        } catch (Throwable ex) {
            Log.e(TAG, "error in startFacebookUserLogin: " + ex.toString(), ex);
        }
    }

    /**
     * Unlike the Facebook path this does not set m_isUserLoggingIn, so no LOGGING_IN status is
     * reported during Google sign-in; without a client nothing happens.
     */
    private void startGoogleUserLogin() {
        try {
            if (m_googleSignInClient != null) {
                Intent signInIntent = m_googleSignInClient.getSignInIntent();

                startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
            }

        } catch (Throwable ex) {
            Log.e(TAG, "error in startGoogleUserLogin: " + ex.toString(), ex);
        }
    }

    /**
     * Only signs out of Firebase; the auth listener then clears the user fields and reports
     * LOGGED_OUT. Facebook and Google sessions are not touched here.
     */
    private void doUserLogoutInternal() {
        try {
            if (m_auth != null) {
                Log.d(TAG, "facebook: start logout");

                // sign out from Firebase
                m_auth.signOut();
            }
        } catch (Throwable ex) {
            Log.e(TAG, "error in doUserLogoutInternal: " + ex.toString(), ex);
        }
    }

    /**
     * Exchanges the Facebook access token for a Firebase credential. Success needs no handling
     * here because the auth listener updates state; failure is only logged.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        try {
            Log.d(TAG, "handleFacebookAccessToken:" + token);

            AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());

            // sign in to Firebase with this
            if (m_auth != null) {
                // Passing the activity ties the completion listener to it, so the listener is
                // dropped if the activity stops before the task completes.
                m_auth.signInWithCredential(credential)
                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                Log.d(TAG, "signInWithCredential: onComplete, successful:" + task.isSuccessful());

                                // If sign in succeeds the auth state listener will be notified and
                                // handles the signed in user.
                                if (!task.isSuccessful()) {
                                    Log.e(TAG, "signInWithCredential failed: ", task.getException());
                                }
                            }
                        });
            }
        } catch (Throwable ex) {
            Log.e(TAG, "error in handleFacebookAccessToken: " + ex.toString(), ex);
        }
    }

    private void handleGoogleSignInWithAccount(GoogleSignInAccount acct) {
        try {
            Log.d(TAG, "handleGoogleSignInWithAccount");

            // The second argument is the access token, which is not passed here; Firebase uses the
            // ID token requested in onCreate. A null account throws here and lands in the catch.
            AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

            // sign in to Firebase with this
            if (m_auth != null) {
                m_auth.signInWithCredential(credential)
                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                Log.d(TAG, "signInWithCredential: onComplete, successful:" + task.isSuccessful());
                                if (!task.isSuccessful()) {
                                    Log.e(TAG, "signInWithCredential failed: ", task.getException());
                                }
                            }
                        });
            }
        } catch (Throwable ex) {
            Log.e(TAG, "error in handleGoogleSignInWithAccount: " + ex.toString(), ex);
        }
    }

    /**
     * Builds the spinner layer on the UI thread so the game may call it from any thread; the flag
     * makes repeat calls no-ops until hideLoadingIndicator runs.
     */
    public static void showLoadingIndicator() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!m_isLoadingSpinnerShowing) {
                    Log.d(TAG, "showLoadingIndicator");

                    // create layout
                    m_loadingSpinnerLayout = new RelativeLayout(m_activity, null);
                    final int[] heights = m_activity.getDisplayCutoutHeights();

                    // create progress bar
                    ProgressBar progress;
                    // Large indeterminate spinner; its wrapper is centered horizontally and pinned
                    // to the bottom of the root layout, raised by the bottom cutout height.
                    progress = new ProgressBar(m_activity, null, android.R.attr.progressBarStyleLarge);
                    progress.setIndeterminate(true);
                    RelativeLayout.MarginLayoutParams p = new RelativeLayout.MarginLayoutParams(
                            RelativeLayout.MarginLayoutParams.WRAP_CONTENT,
                            RelativeLayout.MarginLayoutParams.WRAP_CONTENT);
                    // keep clear of the bottom display cutout
                    p.setMargins(0, 0, 0, heights[1]);
                    m_loadingSpinnerLayout.addView(progress, p);

                    RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    p2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    p2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                    // add layout on top of other views
                    m_activity.getRootLayout().addView(m_loadingSpinnerLayout, p2);

                    m_isLoadingSpinnerShowing = true;
                }
            }
        });
    }

    /**
     * The flag is cleared first and the layer removed from whatever parent holds it; calling when
     * nothing is shown does nothing.
     */
    public static void hideLoadingIndicator() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_isLoadingSpinnerShowing) {
                    Log.d(TAG, "hideLoadingIndicator");
                    m_isLoadingSpinnerShowing = false;
                    if (m_loadingSpinnerLayout != null) {
                        ((ViewGroup) m_loadingSpinnerLayout.getParent()).removeView(m_loadingSpinnerLayout);
                        m_loadingSpinnerLayout = null;
                    }
                }
            }
        });
    }

    /**
     * Returns the shared Pictures directory path, or "" if the lookup throws; the directory is not
     * created here.
     */
    public static String getPicturesPath() {
        try {
            File imageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            return imageDirectory.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Registers an existing JPEG with the media store so it appears in the gallery. Title and
     * display name are fixed strings, and both timestamps use the current time in milliseconds.
     */
    public static void saveImageAsPhoto(String imageFilePath) {
        if (m_activity != null) {
            try {
                Log.v(TAG, "save image to photo roll: " + imageFilePath);

                ContentValues image = new ContentValues();
                image.put(MediaStore.Images.Media.TITLE, "Bubble Quest");
                image.put(MediaStore.Images.Media.DISPLAY_NAME, "Bubble Quest");
                image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                image.put(MediaStore.Images.Media.ORIENTATION, 0);
                image.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis());
                image.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

                File path = new File(imageFilePath);
                File parent = path.getParentFile();
                // Lower-casing before hashing makes bucket ids case-insensitive: parents
                // /sdcard/Pics and /sdcard/pics get the same id and the display name pics. A path
                // with no parent makes getParentFile return null, and the exception is caught
                // below.
                String pathString = parent.toString().toLowerCase();
                String name = parent.getName().toLowerCase();

                image.put(MediaStore.Images.ImageColumns.BUCKET_ID, pathString.hashCode());
                image.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
                // File.length() is 0 when the file does not exist, so the insert still happens
                // with size 0. From Android 10 on, the copy into the inserted item then throws and
                // is caught below, and the item stays empty.
                image.put(MediaStore.Images.Media.SIZE, path.length());

                // Android 10 and later refuse _data: the item goes under Pictures and gets the
                // file's bytes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    image.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                    // The row is created first and the file's bytes are streamed into it
                    // afterwards; try-with-resources closes the output stream even when the copy
                    // throws.
                    Uri item = m_activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                    try (OutputStream out = m_activity.getContentResolver().openOutputStream(item)) {
                        Files.copy(path.toPath(), out);
                    }
                    // Returns early so the _data path below is used only before Android 10.
                    return;
                }
                image.put(MediaStore.Images.ImageColumns.DATA, imageFilePath);

                // Before Android 10 the row just points at the existing file through _data;
                // nothing is copied.
                m_activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

            } catch (Exception e) {
                Log.v(TAG, "exception while saving the image: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Finishes only the activity; the process is not ended here.
     */
    public static void quitApp() {
        Log.d(TAG, "quitApp");
        if (m_activity != null) {
            m_activity.finish();
        }
    }


    /**
     * Returns null only when there is no activity or the lookup throws.
     */
    public static String getInAppMarketId() {
        try {
            if (m_activity != null) {
                // return the value of the meta-data property if present
                if (m_activity.m_market != null)
                    return m_activity.m_market;

                // fall back onto google play as default
                return "googleplay";
            }
        } catch (Throwable e) {
        }
        return null;
    }


    /**
     * Initialized and enabled are separate store states; both report false when no store exists.
     */
    public static boolean areInAppPurchasesInitialized() {
        return (m_store != null) && m_store.isInitialized();
    }


    public static boolean hasInAppPurchases() {
        return (m_store != null) && m_store.isEnabled();
    }

    /**
     * Delegates to the store and returns its answer, or false when no store exists.
     */
    public static boolean requestInAppPurchaseInfo(String storeProductId) {
        Log.d(TAG, "requestInAppPurchaseInfo: " + storeProductId);
        if (m_store != null)
            return m_store.requestStoreProductInfo(storeProductId);
        return false;
    }

    /**
     * "" means no price is known, including when no store exists.
     */
    public static String getInAppPurchasePrice(String storeProductId) {
        if (m_store != null)
            return m_store.getStoreProductPrice(storeProductId);
        return "";
    }

    public static boolean doInAppPurchase(String storeProductId) {
        Log.d(TAG, "doInAppPurchase: " + storeProductId);
        if (m_store != null)
            return m_store.purchaseStoreProduct(storeProductId);
        return false;
    }

    public static boolean hasInAppSubscriptions() {
        return (m_store != null) && m_store.areSubscriptionsSupported();
    }

    public static boolean doInAppSubscription(String storeProductId) {
        Log.d(TAG, "doInAppSubscription: " + storeProductId);
        if (m_store != null) {
            return m_store.subscribeToStoreProduct(storeProductId);
        } else {
            return false;
        }
    }

    public static void logLevelStart(String sceneName, String levelType) {
        try {
            Log.d(TAG, "start level " + sceneName + " " + levelType);
        } catch (Throwable e) {
            Log.e(TAG, "error in logLevelStart: " + e.toString(), e);
        }
    }

    /**
     * Both outcomes are logged, but only successful ends post an engage event, named
     * level_completed_ plus the scene, for example level_completed_forest.
     */
    public static void logLevelEnd(String sceneName, String levelType, int score, boolean success) {
        try {
            // check the arguments
            if (success) {
                Log.d(TAG, "completed level " + sceneName + " (" + levelType + "), score: " + score);
            } else {
                Log.d(TAG, "abandoned level " + sceneName + " (" + levelType + ")");
            }

            if (success) {
                postEngageEvent("level_completed_" + sceneName);
            }
        } catch (Throwable e) {
            Log.e(TAG, "error in logLevelEnd: " + e.toString(), e);
        }
    }

    public static void logGoldEarned(int amount) {
    }

    public static void logGoldSpent(int amount) {
    }

    /**
     * Reporting needs a known currency and a positive price, so products the store has no price
     * for are neither logged nor attributed.
     */
    public static void logPurchase(String productId) {
        try {
            if (m_store == null) {
                return;
            }

            String currencyCode = m_store.getStoreProductPriceCurrencyCode(productId);
            int priceInMicros = m_store.getStoreProductPriceAmountMicros(productId);

            if (currencyCode == null || priceInMicros <= 0) {
                return;
            }

            // Micros are millionths of a currency unit: 1990000 micros gives 1.99.
            double priceInCurrency = priceInMicros / 1000000.0;
            Log.d(TAG, "purchased " + productId + " for " + currencyCode + " " + priceInCurrency);

            postEngagePurchaseEvent("purchase_" + productId, m_store.getLastPurchaseToken(productId));

            ProviderManager.getInstance().reportPurchaseForAttribution(m_activity, productId, currencyCode, priceInCurrency);
        } catch (Throwable e) {
            Log.e(TAG, "error in logPurchase: " + e.toString(), e);
        }
    }

    public static void logInterstitialAdView(String placement) {
        try {
            postEngageEvent("interstitial_ad_view");
        } catch (Throwable e) {
            Log.e(TAG, "error in logInterstitialAdView: " + e.toString(), e);
        }
    }

    public static void logRewardedAdView(String placement) {
        try {
            postEngageEvent("rewarded_ad_view");
        } catch (Throwable e) {
            Log.e(TAG, "error in logRewardedAdView: " + e.toString(), e);
        }
    }

    public static void logWheelSpin() {
        try {
            postEngageEvent("revenue_wheel_spin");
        } catch (Throwable e) {
            Log.e(TAG, "error in logWheelSpin: " + e.toString(), e);
        }
    }

    /**
     * Log-in is offered whenever Firebase auth initialized, regardless of whether Facebook or
     * Google setup succeeded.
     */
    public static boolean hasUserLogin() {
        return (m_activity != null && m_activity.m_auth != null);
    }

    public static boolean hasMultiLogin() {
        return (m_activity != null && m_activity.m_hasMultiLogin);
    }

    /**
     * LOGGING_IN takes priority over LOGGED_IN, so a stored uid is ignored while the flag is set;
     * no activity gives LOGGED_OUT.
     */
    public static String getUserLoginStatus() {
        if (m_activity != null) {
            if (m_activity.m_isUserLoggingIn) {
                return "LOGGING_IN";
            }
            if (m_activity.m_signedInUserId != null) {
                return "LOGGED_IN";
            }
        }
        return "LOGGED_OUT";
    }

    /**
     * JSONObject.put with a null value removes the key, so a missing photo leaves userPhotoUrl
     * out; for example a signed-in user without a photo gives {"id":"abc"}, and no activity or an
     * error gives {}.
     */
    public static String getSignedInUserDetails() {
        try {
            if (m_activity != null) {
                JSONObject details = new JSONObject();
                details.put("userPhotoUrl", m_activity.m_signedInUserPhotoUrl);
                if (m_activity.m_signedInUserId != null)
                    details.put("id", m_activity.m_signedInUserId);

                return details.toString();
            }
        } catch (Throwable e) {
            Log.e(TAG, "error in getSignedInUserDetails: " + e.toString(), e);
        }
        return "{}";
    }

    /**
     * Package-private entry point; the multi-login flag picks the bottom sheet or goes directly to
     * Facebook.
     */
    static void doUserLogin() {
        if (m_activity != null) {
            if (m_activity.m_hasMultiLogin) {
                m_activity.doUserLoginInternal();
            } else {
                m_activity.startFacebookUserLogin();
            }
        }
    }

    static void doUserLogout() {
        if (m_activity != null) {
            m_activity.doUserLogoutInternal();
        }
    }

    /**
     * Reads users/<uid>/<last package segment>/<key> once and reports it as
     * userPrivateDataChanged_<key>; for key coins in a package ending in .bubble it reads
     * users/<uid>/bubble/coins. With no signed-in user getCurrentUser returns null, the call
     * throws and the catch reports a null value, so the game still gets an answer.
     */
    static void requestSignedInUserPrivateValue(String key) {
        try {
            Log.d(TAG, "requestSignedInUserPrivateValue: " + key);
            m_activity.m_database.child("users/" + m_activity.m_auth.getCurrentUser().getUid()).child(getAppArtSetName()).child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    String k = dataSnapshot.getKey();
                    String v = dataSnapshot.getValue(String.class);

                    Log.d(TAG, "onDataChange: " + k);

                    m_activity.enqueueUserEvent("userPrivateDataChanged_" + k, v);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Log.d(TAG, "onCancelled for " + key + ", error: " + error.toString());

                    // A cancelled read reports null under the same event name as a successful
                    // read, so the game can tell them apart only by the value.
                    m_activity.enqueueUserEvent("userPrivateDataChanged_" + key, null);
                }
            });

        } catch (Throwable ex) {
            Log.e(TAG, "error in requestSignedInUserPrivateValue: " + ex.toString(), ex);

            if (m_activity != null) {
                m_activity.enqueueUserEvent("userPrivateDataChanged_" + key, null);
            }
        }
    }

    /**
     * Writes to the same path the reader uses. Completion is not awaited, and with no signed-in
     * user the call throws and only a log line results.
     */
    static void writeSignedInUserPrivateValue(String key, String val) {
        try {
            Log.d(TAG, "writeSignedInUserPrivateValue: " + key);
            m_activity.m_database.child("users/" + m_activity.m_auth.getCurrentUser().getUid()).child(getAppArtSetName()).child(key).setValue(val);

        } catch (Throwable ex) {
            Log.e(TAG, "error in writeSignedInUserDatabaseValue: " + ex.toString(), ex);
        }
    }

    /**
     * Shares the store page of the running package. The Facebook share dialog is used when it can
     * show link content; otherwise a plain-text chooser carries the same URL, and on that path no
     * shareSucceeded event is sent.
     */
    static void doShare() {
        if (m_activity != null) {
            try {
                String url = "https://play.google.com/store/apps/details?id=" + m_activity.getPackageName();

                ShareDialog shareDialog = new ShareDialog(m_activity);

                boolean canShow = ShareDialog.canShow(ShareLinkContent.class);

                Log.d(TAG, "doShare: canShow: " + canShow);

                if (canShow) {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(url))
                            .build();
                    shareDialog.registerCallback(m_activity.m_fbCallbackManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onCancel() {
                            Log.d(TAG, "doShare: onCancel");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Log.e(TAG, "doShare: onError: " + error.toString());
                        }

                        @Override
                        public void onSuccess(Sharer.Result result) {
                            Log.d(TAG, "doShare: onSuccess");
                            try {
                                m_activity.enqueueUserEvent("shareSucceeded", "");
                            } catch (Throwable e) {
                                Log.e(TAG, "error in doShare: " + e.toString(), e);
                            }
                        }
                    });

                    shareDialog.show(linkContent);
                } else {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = "Enjoy popping bubbles!\n\nGet it from " + url;
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    m_activity.startActivity(Intent.createChooser(sharingIntent, "Share..."));
                }
            } catch (Throwable e) {
                Log.e(TAG, "error in doShare: " + e.toString(), e);
            }
        }
    }

    /**
     * A missing activity or any failure counts as reachable; otherwise only an active network that
     * is connected or connecting counts.
     */
    public static boolean isNetworkReachable() {
        try {
            // assume reachable without an activity
            if (m_activity == null) {
                return true;
            }

            // check network connection
            ConnectivityManager connManager = (ConnectivityManager)
                    m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return true;
            } else {
                return false;
            }

        } catch (Throwable e) {
            Log.e(TAG, "error in isNetworkReachable: " + e.toString());
            return true;
        }
    }

    /**
     * Defaults to false when ProviderManager throws.
     */
    public static boolean isGDPRSubject() {
        boolean isGDPRSubject = false;
        try {
            // ask provider manager
            isGDPRSubject = ProviderManager.getInstance().getIsGDPRSubject();
        } catch (Throwable e) {
            // assume the user is outside the EU if anything failed
        }
        return isGDPRSubject;
    }


    /**
     * Whether a dialog actually appears is left to ProviderManager.
     */
    static void showGDPRConsentDialog() {
        try {
            // show GDPR consent dialog if applicable
            if (m_activity != null) {
                ProviderManager.getInstance().showConsentDialog(m_activity);
            }
        } catch (Throwable e) {
            Log.e(TAG, "error in showGDPRConsentDialog: " + e.toString(), e);
        }
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW; with no such app startActivity throws and
     * the error is logged.
     */
    static void showPrivacyPolicy() {
        try {
            if (m_activity != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.iubenda.com/privacy-policy/0000000"));
                m_activity.startActivity(intent);
            }
        } catch (Throwable e) {
            Log.e(TAG, "error in showPrivacyPolicy: " + e.toString(), e);
        }
    }

    /**
     * Three separate checks of which at most one matches. 1LevelMilestone and 2LevelsMilestone
     * report only a conversion, 3LevelsMilestone reports an attribution event first, and unknown
     * or null ids do nothing.
     */
    static void reportInstallMilestone(String milestoneId) {
        try {
            if (m_activity != null) {
                if (milestoneId != null && milestoneId.equals("1LevelMilestone")) {
                    ProviderManager.getInstance().reportConversionEvent(m_activity, "default", "conversionOneLevel");
                }
            }
        } catch (Throwable ex) {
            Log.e(TAG, "error in reportInstallMilestone: " + ex.toString());
        }

        try {
            if (m_activity != null) {
                if (milestoneId != null && milestoneId.equals("2LevelsMilestone")) {
                    ProviderManager.getInstance().reportConversionEvent(m_activity, "default", "conversionTwoLevels");
                }
            }
        } catch (Throwable ex) {
            Log.e(TAG, "error in reportInstallMilestone: " + ex.toString());
        }

        try {
            if (m_activity != null) {
                if (milestoneId != null && milestoneId.equals("3LevelsMilestone")) {
                    ProviderManager.getInstance().reportEventForAttribution(m_activity, "3_levels_completed");
                    ProviderManager.getInstance().reportConversionEvent(m_activity, "default", "conversionThreeLevels");
                }
            }
        } catch (Throwable ex) {
            Log.e(TAG, "error in reportInstallMilestone: " + ex.toString());
        }
    }

    /**
     * Callbacks reach the activity only through statics, so this listener serves whichever
     * instance is current. Readiness callbacks set their flag before queuing the event, so a game
     * reacting to the event already sees the new is...Ready value.
     */
    private static EventListener getProviderManagerEventListener() {
        return new EventListener() {

            public void onInterstitialReady(String placementId) {
                Log.d(TAG, "onInterstitialReady: " + placementId);
                m_isInterstitialAdReady = true;
                if (m_activity != null) {
                    m_activity.enqueueUserEvent("providerManagerOnInterstitialReady", null);
                }
            }

            public void onInterstitialUnavailable(String placementId) {
                Log.d(TAG, "onInterstitialUnavailable: " + placementId);
                m_isInterstitialAdReady = false;
                if (m_activity != null) {
                    m_activity.enqueueUserEvent("providerManagerOnInterstitialUnavailable", null);
                }
            }

            public void onInterstitialOpened(String placementId, String provider) {
                Log.d(TAG, "onInterstitialOpened: " + placementId);
            }

            // Crashlytics-gated reports carry the provider name as data under the key provider.
            public void onInterstitialClosed(String placementId, String provider) {
                Log.d(TAG, "onInterstitialClosed: " + placementId);
                if (m_isCrashlyticsInitialized) {
                    // log provider information
                    MainActivity.reportEventWithData("interstitialServed", "provider", provider);
                }
                if (m_activity != null) {
                    m_activity.enqueueUserEvent("providerManagerOnInterstitialClosed", null);
                }
            }

            // Fill failures are reported only when the device had internet, and only after
            // Crashlytics is initialized.
            public void onInterstitialFailedToFill(String placementId, boolean hasInternet) {
                Log.d(TAG, "onInterstitialFailedToFill: " + placementId + ", network connected: " + hasInternet);
                if (m_isCrashlyticsInitialized && hasInternet) {
                    MainActivity.reportEvent("interstitialFailedToFill");
                }
            }

            public void onInterstitialFailedToShow(String placementId, String provider) {
                Log.d(TAG, "onInterstitialFailedToShow: " + placementId + ", provider: " + provider);
                if (m_isCrashlyticsInitialized) {
                    // log provider information
                    MainActivity.reportEventWithData("interstitialFailedToShow", "provider", provider);
                }
            }

            public void onRewardedAdReady(String placementId) {
                Log.d(TAG, "onRewardedAdReady: " + placementId);
                m_isRewardedAdReady = true;
                if (m_activity != null) {
                    m_activity.enqueueUserEvent("providerManagerOnRewardedAdReady", null);
                }
            }

            public void onRewardedAdUnavailable(String placementId) {
                Log.d(TAG, "onRewardedAdUnavailable: " + placementId);
                m_isRewardedAdReady = false;
                if (m_activity != null) {
                    m_activity.enqueueUserEvent("providerManagerOnRewardedAdUnavailable", null);
                }
            }

            public void onRewardedAdOpened(String placementId, String provider) {
                Log.d(TAG, "onRewardedAdOpened: " + placementId + ", provider: " + provider);
            }

            // The close event carries 1 for a completed view and 0 otherwise; only completed views
            // post rewarded_ad_granted.
            public void onRewardedAdClosed(String placementId, String provider, boolean isCompleted) {
                Log.d(TAG, "onRewardedAdClosed: " + placementId + ", provider: " + provider);

                if (m_isCrashlyticsInitialized) {
                    // log provider information
                    MainActivity.reportEventWithData("rewardedAdServed", "provider", provider);
                }
                if (m_activity != null) {
                    String val = "0";
                    if (isCompleted) {
                        val = "1";
                    }
                    m_activity.enqueueUserEvent("providerManagerOnRewardedAdClosed", val);
                }

                if(isCompleted){
                    postEngageEvent("rewarded_ad_granted");
                }

            }

            public void onRewardedAdFailedToFill(String placementId, boolean hasInternet) {
                Log.d(TAG, "onRewardedAdFailedToFill: " + placementId);
                if (m_isCrashlyticsInitialized && hasInternet) {
                    MainActivity.reportEvent("rewardedAdFailedToFill");
                }
            }

            public void onRewardedAdFailedToShow(String placementId, String provider) {
                Log.d(TAG, "onRewardedAdFailedToShow: " + placementId + ", provider: " + provider);
                if (m_isCrashlyticsInitialized) {
                    // log provider information
                    MainActivity.reportEventWithData("rewardedAdFailedToShow", "provider", provider);
                }
            }

            public void onCrossPromoWallReady() {
                Log.d(TAG, "onCrossPromoWallReady");
                m_isOfferwallReady = true;
                if (m_activity != null) {
                    m_activity.enqueueUserEvent("providerManagerOnCrossPromoWallReady", null);
                }
            }

            public void onCrossPromoWallUnavailable() {
                Log.d(TAG, "onCrossPromoWallUnavailable");
                m_isOfferwallReady = false;
                if (m_activity != null) {
                    m_activity.enqueueUserEvent("providerManagerOnCrossPromoWallUnavailable", null);
                }
            }

            public void onCrossPromoWallOpened() {
                Log.d(TAG, "onCrossPromoWallOpened");
            }

            public void onCrossPromoWallClosed() {
                Log.d(TAG, "onCrossPromoWallClosed");
            }

            public void onCrossPromoWallFailedToShow() {
                Log.d(TAG, "onCrossPromoWallFailedToShow");
            }

            public void onAppRatingAccepted() {
                Log.d(TAG, "onAppRatingAccepted");
                if (m_isCrashlyticsInitialized) {
                    MainActivity.reportEvent("appRatingAccepted");
                }
            }

            public void onAppRatingDeclined() {
                Log.d(TAG, "onAppRatingDeclined");
                if (m_isCrashlyticsInitialized) {
                    MainActivity.reportEvent("appRatingDeclined");
                }
            }

            // The only caller of installCrashlytics, so every event gated by
            // m_isCrashlyticsInitialized starts only after ProviderManager initialization.
            public void onInitialize() {
                Log.d(TAG, "onInitialize");

                if (m_activity != null) {
                    m_activity.installCrashlytics();
                }
            }

            public void onMediationServerSuccess() {
                Log.d(TAG, "onMediationServerSuccess");
            }

            public void onMediationServerError(String error) {
                Log.d(TAG, "onMediationServerError: " + error);
                if (m_isCrashlyticsInitialized) {
                    MainActivity.reportEvent("mediationServerError");
                }
            }

            public void onCrossPromoServerSuccess() {
                Log.d(TAG, "onCrossPromoServerSuccess");
            }

            public void onCrossPromoServerError(String error) {
                Log.d(TAG, "onCrossPromoServerError: " + error);
                if (m_isCrashlyticsInitialized) {
                    MainActivity.reportEvent("crossPromoServerError");
                }
            }
        };
    }

    /**
     * Bottom sheet with two sign-in buttons whose layout and ids are looked up by name at run
     * time. It is a public static class with the default constructor, as Android needs for
     * fragments it recreates; the listener is not saved, so a recreated sheet has none and its
     * buttons do nothing.
     */
    public static class LogInBottomSheetDialogFragment extends BottomSheetDialogFragment {
        private LogInBottomSheetDialogFragmentListener m_listener;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // getIdentifier returns 0 for a missing name, and inflating id 0 throws.
            return inflater.inflate(getActivity().getResources().getIdentifier("dg_login_dialog", "layout", getActivity().getPackageName()), container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            try {
                // A missing button id makes findViewById return null; the catch logs it and any
                // button after it stays unwired.
                view.findViewById(getActivity().getResources().getIdentifier("dg_facebook_login_button", "id", getActivity().getPackageName())).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (m_listener != null) {
                            m_listener.onSignInMethodPicked(LogInBottomSheetDialogFragmentListener.Method.METHOD_FACEBOOK);
                        }
                    }
                });

                view.findViewById(getActivity().getResources().getIdentifier("dg_google_login_button", "id", getActivity().getPackageName())).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (m_listener != null) {
                            m_listener.onSignInMethodPicked(LogInBottomSheetDialogFragmentListener.Method.METHOD_GOOGLE);
                        }
                    }
                });

            } catch (Throwable e) {
                Log.e(TAG, "exception in onViewCreated: " + e.toString(), e);
            }

        }

        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        public void setListener(LogInBottomSheetDialogFragmentListener listener) {
            m_listener = listener;
        }
    }

    /**
     * Callback from the sheet to its owner, with one enum value per button.
     */
    public interface LogInBottomSheetDialogFragmentListener {
        enum Method {
            METHOD_FACEBOOK,
            METHOD_GOOGLE
        }

        void onSignInMethodPicked(Method method);
    }

    /**
     * The listener dismisses the sheet before starting the chosen flow, so the Facebook or Google
     * screen opens over a closed sheet.
     */
    private void doUserLoginInternal() {
        try {
            // create bottom sheet dialog
            MainActivity.LogInBottomSheetDialogFragment logInBottomSheetDialogFragment = new MainActivity.LogInBottomSheetDialogFragment();
            logInBottomSheetDialogFragment.setListener(
                    new MainActivity.LogInBottomSheetDialogFragmentListener() {
                        @Override
                        public void onSignInMethodPicked(Method method) {
                            android.util.Log.d(TAG, "pick log-in method: " + method);

                            // dismiss the dialog
                            logInBottomSheetDialogFragment.dismiss();

                            if (method == Method.METHOD_FACEBOOK)
                                startFacebookUserLogin();
                            else if (method == Method.METHOD_GOOGLE)
                                startGoogleUserLogin();
                        }
                    });

            // show it
            logInBottomSheetDialogFragment.show(getSupportFragmentManager(), logInBottomSheetDialogFragment.getTag());

        } catch (Throwable ex) {
            Log.e(TAG, "exception in onLogIn: " + ex.toString(), ex);
        }
    }

    /**
     * The text gets the same character added before and after, separated by spaces, then
     * ProviderManager schedules it after the given delay in seconds.
     */
    public static void enableLocalNotification(String notificationTitle, String notificationText, int nDelayInSeconds) {
        String emojiText = "\uD83C\uDF81 " + notificationText + " \uD83C\uDF81";
        ProviderManager.getInstance().enableLocalNotification(m_activity, notificationTitle, emojiText, nDelayInSeconds);
    }

    /**
     * Reflects only the last ready or unavailable callback; showing an ad does not clear it here.
     */
    public static boolean isInterstitialAdReady() {
        return m_isInterstitialAdReady;
    }

    /**
     * All show calls use the placement default and only log any error.
     */
    public static void showInterstitialAd() {
        try {
            ProviderManager.getInstance().showInterstitialAd(m_activity, "default");
        } catch (Throwable e) {
            Log.e(TAG, "error in showInterstitial: " + e.toString(), e);
        }
    }

    public static boolean isRewardedAdReady() {
        return m_isRewardedAdReady;
    }

    public static void showRewardedAd() {
        try {
            ProviderManager.getInstance().showRewardedAd(m_activity, "default");
        } catch (Throwable e) {
            Log.e(TAG, "error in showInterstitial: " + e.toString(), e);
        }
    }

    public static boolean isOfferwallReady() {
        return m_isOfferwallReady;
    }

    public static void showOfferwall() {
        try {
            ProviderManager.getInstance().showCrossPromoWall(m_activity);
        } catch (Throwable e) {
            Log.e(TAG, "error in showInterstitial: " + e.toString(), e);
        }
    }

    /**
     * Reports go to ProviderManager with default as the first name argument; the listener
     * callbacks check m_isCrashlyticsInitialized before calling this.
     */
    public static void reportEvent(String eventName) {
        try {
            ProviderManager.getInstance().reportEvent(m_activity, "default", eventName);
        } catch (Throwable e) {
            Log.e(TAG, "error in reportEvent: " + e.toString(), e);
        }
    }

    public static void reportEventWithData(String eventName, String key, String value) {
        try {
            ProviderManager.getInstance().reportEventWithData(m_activity, "default", eventName, key, value);
        } catch (Throwable e) {
            Log.e(TAG, "error in reportEventWithData: " + e.toString(), e);
        }
    }


    public static void removeSplashScreen() {
        if (m_activity != null) {
            m_activity.removeSplashScreenInternal();
        }
    }

    /**
     * The flag is cleared on the calling thread before anything is posted, so a second call made
     * before the fade starts is already a no-op.
     */
    private void removeSplashScreenInternal() {
        if (!m_splashVisible) {
            return;
        }

        m_splashVisible = false;

        Log.d(TAG, "removeSplashScreen");

        // remove splashscreen view
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // fade out, then remove the splashscreen view
                if (m_splashImageOuterLayout != null && m_splashImageView != null) {
                    // 250 ms linear fade to transparent; fillAfter keeps the final transparent
                    // state until the layer is removed.
                    Animation a = new AlphaAnimation(1, 0);
                    a.setDuration(250);
                    a.setInterpolator(new LinearInterpolator());
                    a.setFillAfter(true);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Removal is deferred to a later message on the UI thread instead of
                            // happening inside the animation callback, which runs while the view
                            // tree is being drawn.
                            new Handler().post(new Runnable() {
                                public void run() {
                                    try {
                                        if (m_splashImageOuterLayout != null) {
                                            ((ViewGroup) m_splashImageOuterLayout.getParent()).removeView(m_splashImageOuterLayout);
                                            m_splashImageOuterLayout = null;
                                            m_splashImageView = null;
                                        }
                                    } catch (Exception exception) {
                                        Log.d(TAG, "exception in removeSplashscreen: " + exception.toString());
                                        exception.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    m_splashImageOuterLayout.startAnimation(a);
                }
            }
        });
    }

    /**
     * Image view whose height follows its width and the drawable's aspect ratio. For example
     * weight 1, measured width 1080, no padding and a 1200 by 800 drawable give a ratio of 1.5 and
     * a height of 720.
     */
    class StretchyImageView extends AppCompatImageView {
        private float mWeight = 1f;

        public StretchyImageView(Context context) {
            super(context);
        }

        public StretchyImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public StretchyImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public void setWeight(float weight) {
            mWeight = weight;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (getDrawable() == null) {
                return;
            }
            int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(heightMeasureSpec);

            int dw = getDrawable().getIntrinsicWidth();
            int dh = getDrawable().getIntrinsicHeight();
            // Zero or negative intrinsic sizes, as for drawables without a size, become 1 so the
            // ratio never divides by zero.
            if (dw <= 0) {
                dw = 1;
            }
            if (dh <= 0) {
                dh = 1;
            }
            float aspectRatio = (float) dw / dh;

            int paddingWidth = getPaddingLeft() + getPaddingRight();
            int paddingHeight = getPaddingTop() + getPaddingBottom();

            // scale the measured width and keep the drawable's aspect ratio
            width = (int) (getMeasuredWidth() * mWeight);
            // Padding is taken off before applying the ratio and added back after, so the ratio
            // holds for the content area: width 1080 with 20 px of side padding gives (1080 - 20)
            // / 1.5 = 706 plus the vertical padding.
            height = (int) ((width - paddingWidth) / aspectRatio) + paddingHeight;

            // The computed height is set as is, even when it exceeds the height the parent
            // offered.
            setMeasuredDimension(width, height);
        }
    }

    // log into crashlytics
    public class BubbleLogger implements Logger {
        /**
         * Each method writes a one-letter level prefix, the tag and the message, plus the stack
         * trace where one is given, into the Crashlytics log, then logs the same to logcat; wtf
         * uses the prefix A.
         */
        public void i(String tag, String msg) {
            FirebaseCrashlytics.getInstance().log("I/" + tag + ": " + msg);
            android.util.Log.i(tag, msg);
        }

        public void i(String tag, String msg, Throwable tr) {
            // getStackTraceString turns the throwable into text so the Crashlytics entry carries
            // the full trace.
            FirebaseCrashlytics.getInstance().log("I/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString(tr));
            android.util.Log.i(tag, msg, tr);
        }

        public void v(String tag, String msg) {
            FirebaseCrashlytics.getInstance().log("V/" + tag + ": " + msg);
            android.util.Log.v(tag, msg);
        }

        public void v(String tag, String msg, Throwable tr) {
            FirebaseCrashlytics.getInstance().log("V/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString(tr));
            android.util.Log.v(tag, msg, tr);
        }

        public void w(String tag, String msg) {
            FirebaseCrashlytics.getInstance().log("W/" + tag + ": " + msg);
            android.util.Log.w(tag, msg);
        }

        /**
         * Overloads without a message log only the trace after the prefix.
         */
        public void w(String tag, Throwable tr) {
            FirebaseCrashlytics.getInstance().log("W/" + tag + ": " + android.util.Log.getStackTraceString(tr));
            android.util.Log.w(tag, tr);
        }

        public void w(String tag, String msg, Throwable tr) {
            FirebaseCrashlytics.getInstance().log("W/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString(tr));
            android.util.Log.w(tag, msg, tr);
        }

        public void d(String tag, String msg) {
            FirebaseCrashlytics.getInstance().log("D/" + tag + ": " + msg);
            android.util.Log.d(tag, msg);
        }

        public void d(String tag, String msg, Throwable tr) {
            FirebaseCrashlytics.getInstance().log("D/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString(tr));
            android.util.Log.d(tag, msg, tr);
        }

        public void e(String tag, String msg) {
            FirebaseCrashlytics.getInstance().log("E/" + tag + ": " + msg);
            android.util.Log.e(tag, msg);
        }

        public void e(String tag, String msg, Throwable tr) {
            FirebaseCrashlytics.getInstance().log("E/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString(tr));
            android.util.Log.e(tag, msg, tr);
        }

        public void wtf(String tag, String msg) {
            FirebaseCrashlytics.getInstance().log("A/" + tag + ": " + msg);
            android.util.Log.wtf(tag, msg);
        }

        public void wtf(String tag, Throwable tr) {
            FirebaseCrashlytics.getInstance().log("A/" + tag + ": " + android.util.Log.getStackTraceString(tr));
            android.util.Log.wtf(tag, tr);
        }

        public void wtf(String tag, String msg, Throwable tr) {
            FirebaseCrashlytics.getInstance().log("A/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString(tr));
            android.util.Log.wtf(tag, msg, tr);
        }
    }

    // ------------------------------------------------------------------------------
    // GAME ENGAGE STUFF
    // ------------------------------------------------------------------------------

    static void initializeEngageEvents(Activity activity) {
    }

    static void postEngageEvent(String attributionEvent) {
    }

    static void postEngagePurchaseEvent(String attributionEvent, String purchaseToken) {
    }
}
