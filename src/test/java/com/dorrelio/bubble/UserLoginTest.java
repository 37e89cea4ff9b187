/*
 * Drives MainActivity's static login, private-value and share entry points and checks what reaches
 * the engine through ShadowGrumpyNative's call log. Each test launches the activity, idles and
 * clears the log, so only calls made afterwards count. Requests for an activity result are
 * answered through answer, which checks the intent action and request code before delivering the
 * result. With multi-login on, doUserLogin shows a sheet with Facebook and Google buttons. With
 * dg_multi_login set to 0, it goes straight to the Facebook login, and the activity is torn down
 * after every test.
 */
package com.dorrelio.bubble;

import static com.dorrelio.bubble.GameHost.heard;
import static com.dorrelio.bubble.GameHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.dg.dorrelio.bubble.pop.quest.fairy.king.R;
import com.dorrelio.hoststubs.ShadowGrumpyNative;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** User login, private values and sharing through MainActivity, as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginTest {
    /**
     * Prefix of the engine event that reports a login status; the status name follows the trailing
     * space.
     */
    private static final String STATUS = "NativeOnUserEvent userLoginStatusChanged ";

    /**
     * Set by launch, and close relies on it, so every test must call launch.
     */
    private ActivityController<MainActivity> m_controller;

    @Before
    public void signedOut() {
        // Firebase Auth is a process singleton: a user from an earlier test of this class is signed out.
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void close() {
        m_controller.pause().stop().destroy();
    }

    private MainActivity launch() {
        m_controller = GameHost.launch();
        idle();
        // Drops the start-up calls so the assertions see only what the test itself triggers.
        ShadowGrumpyNative.clear();
        return m_controller.get();
    }

    /** Answers the activity's last request for a result, after checking what was asked. */
    private void answer(String action, int requestCode, int resultCode, Intent data) {
        ShadowActivity activity = shadowOf(m_controller.get());
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        // Delivers the result for the very intent that was started, as the platform does, then
        // idles so the callbacks and engine events are processed.
        activity.receiveResult(request.intent, resultCode, data);
        idle();
    }

    private static Intent account(String token, String id) {
        return new Intent().putExtra("token", token).putExtra("id", id);
    }

    private static void pick(int buttonId) {
        MainActivity.doUserLogin();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Facebook", ((Button) sheet.findViewById(R.id.dg_facebook_login_button)).getText().toString());
        assertEquals("Google", ((Button) sheet.findViewById(R.id.dg_google_login_button)).getText().toString());
        sheet.findViewById(buttonId).performClick();
        idle();
    }

    private void signInWithFacebook() {
        pick(R.id.dg_facebook_login_button);
        // The answer is checked against the action com.facebook.login.LOGIN and request code
        // 64206, and returns the id fb-1 that the later picture URL check depends on.
        answer("com.facebook.login.LOGIN", 64206, Activity.RESULT_OK, account("fb-token", "fb-1").putExtra("name", "Fay"));
    }

    @Test
    public void loginIsOfferedWithMultiLogin() {
        launch();
        assertTrue(MainActivity.hasUserLogin());
        assertTrue(MainActivity.hasMultiLogin());
    }

    @Test
    public void facebookPickedFromSheetLogsIn() {
        launch();
        signInWithFacebook();
        List<String> calls = ShadowGrumpyNative.calls();
        assertTrue(calls.indexOf(STATUS + "LOGGING_IN") >= 0);
        assertTrue(calls.indexOf(STATUS + "LOGGED_IN") > calls.indexOf(STATUS + "LOGGING_IN"));
        assertEquals("LOGGED_IN", MainActivity.getUserLoginStatus());
    }

    @Test
    public void googlePickedFromSheetLogsIn() throws Exception {
        launch();
        pick(R.id.dg_google_login_button);
        answer("com.google.android.gms.auth.GOOGLE_SIGN_IN", 2101, Activity.RESULT_OK,
                account("google-id-token", "g-1").putExtra("photo", "https://example.com/g-1.png"));
        assertTrue(heard("userLoginStatusChanged LOGGED_IN"));
        assertEquals("https://example.com/g-1.png", new JSONObject(MainActivity.getSignedInUserDetails()).getString("userPhotoUrl"));
    }

    @Test
    public void withoutMultiLoginFacebookStartsDirectlyAndCancelLogsOut() {
        Application app = RuntimeEnvironment.getApplication();
        // Overrides the app's dg_multi_login metadata before launch, so the activity sees 0 and
        // hasMultiLogin returns false.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putInt("dg_multi_login", 0);
        launch();
        assertFalse(MainActivity.hasMultiLogin());
        MainActivity.doUserLogin();
        idle();
        // With no sheet shown, the Facebook login request is started at once and is answered as
        // cancelled.
        assertNull(ShadowDialog.getLatestDialog());
        answer("com.facebook.login.LOGIN", 64206, Activity.RESULT_CANCELED, null);
        List<String> calls = ShadowGrumpyNative.calls();
        // lastIndexOf is used because LOGGED_OUT may also appear before LOGGING_IN; only a
        // LOGGED_OUT after it shows that the cancel took effect.
        assertTrue(calls.lastIndexOf(STATUS + "LOGGED_OUT") > calls.indexOf(STATUS + "LOGGING_IN"));
        assertEquals("LOGGED_OUT", MainActivity.getUserLoginStatus());
    }

    @Test
    public void userDetailsPreferFacebookPictureAndLogoutLogsOut() throws Exception {
        launch();
        signInWithFacebook();
        JSONObject details = new JSONObject(MainActivity.getSignedInUserDetails());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), details.getString("id"));
        // The picture URL is built from the Facebook id fb-1 at 100 by 100, while the id field
        // comes from the Firebase user.
        assertEquals("https://graph.facebook.com/fb-1/picture?width=100&height=100", details.getString("userPhotoUrl"));

        ShadowGrumpyNative.clear();
        MainActivity.doUserLogout();
        idle();
        assertTrue(heard("userLoginStatusChanged LOGGED_OUT"));
        assertEquals("LOGGED_OUT", MainActivity.getUserLoginStatus());
        assertEquals("{}", MainActivity.getSignedInUserDetails());
    }

    @Test
    public void privateValueIsWrittenAndReadBack() {
        launch();
        signInWithFacebook();
        MainActivity.writeSignedInUserPrivateValue("coins", "42");
        // The reply arrives as an engine event named userPrivateDataChanged_ followed by the key,
        // carrying the value.
        MainActivity.requestSignedInUserPrivateValue("coins");
        idle();
        assertTrue(heard("userPrivateDataChanged_coins 42"));

        MainActivity.doUserLogout();
        idle();
        ShadowGrumpyNative.clear();
        // After logout, the stored value is no longer read back: the same key reports null.
        MainActivity.requestSignedInUserPrivateValue("coins");
        idle();
        assertTrue(heard("userPrivateDataChanged_coins null"));
    }

    @Test
    public void completedShareIsReported() {
        MainActivity activity = launch();
        MainActivity.doShare();
        // peek leaves the request in place, so answer can still take it and check its action and
        // request code 64207.
        Intent share = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), share.getStringExtra("url"));
        answer("com.facebook.share.SHARE", 64207, Activity.RESULT_OK, new Intent());
        // The shareSucceeded event carries an empty value, hence the trailing space.
        assertTrue(heard("shareSucceeded "));
    }
}
