/*
 * Drives GrumpyActivity's engine entry points on MainActivity and checks the calls that reach
 * GrumpyNative, read from ShadowGrumpyNative's call log and frame counter. User events reach the
 * engine only on the next GL frame, so tests step the looper by ShadowGLSurfaceView.FRAME_MS
 * before asserting. launch clears the start-up calls first. The tests cover the pause and resume
 * lifecycle, queued user events, touch and key translation, the soft keyboard, permission
 * requests, the media player and audio track wrappers, and HTTP requests against a local server.
 */
package com.dorrelio.grumpy;

import static com.dorrelio.bubble.GameHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.dorrelio.bubble.GameHost;
import com.dorrelio.bubble.MainActivity;
import com.dorrelio.hoststubs.ShadowGLSurfaceView;
import com.dorrelio.hoststubs.ShadowGrumpyNative;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The engine's calls into GrumpyActivity and what reaches GrumpyNative. */
@RunWith(RobolectricTestRunner.class)
public class EngineShellTest {
    private ActivityController<MainActivity> m_controller;

    /**
     * Starts the activity, runs 100 ms of looper time so it initialises, and empties the call log
     * so each test sees only its own calls.
     */
    private MainActivity launch() {
        m_controller = GameHost.launch();
        idle(100);
        ShadowGrumpyNative.clear();
        return m_controller.get();
    }

    /**
     * Filters the whole log by prefix. A trailing space in the prefix keeps longer names with the
     * same start out; for example, "NativeOnKey " leaves out NativeOnKeyboardShown.
     */
    private static List<String> calls(String prefix) {
        return ShadowGrumpyNative.calls().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void lifecycle() {
        // Launched without clearing the log, because the start-up calls are what this test checks.
        m_controller = GameHost.launch();
        idle(100);
        assertEquals(1, calls("NativeInitialize ").size());
        assertEquals(1, calls("NativeOnSurfaceCreated").size());
        assertEquals(1, calls("NativeOnResume").size());

        m_controller.pause();
        // sent before the view stopped drawing
        assertEquals(1, calls("NativeOnPause").size());
        // The frame count must stay the same across 100 ms of idle while paused, which shows that
        // rendering stopped.
        int frames = ShadowGrumpyNative.frames();
        idle(100);
        assertEquals(frames, ShadowGrumpyNative.frames());

        m_controller.resume();
        idle(100);
        // Resume sends a second NativeOnResume and frames advance again, but NativeInitialize is
        // not repeated.
        assertEquals(2, calls("NativeOnResume").size());
        assertTrue(ShadowGrumpyNative.frames() > frames);
        assertEquals(1, calls("NativeInitialize ").size());
    }

    @Test
    public void userEventsArriveOnTheNextFrameInOrder() {
        MainActivity activity = launch();
        // Events are queued, not sent: nothing reaches the engine until the next frame. Then both
        // arrive in enqueue order, with the null value logged as null.
        activity.enqueueUserEvent("first", "1");
        activity.enqueueUserEvent("second", null);
        assertEquals(0, calls("NativeOnUserEvent").size());
        idle(ShadowGLSurfaceView.FRAME_MS);
        assertEquals(Arrays.asList("NativeOnUserEvent first 1", "NativeOnUserEvent second null"), calls("NativeOnUserEvent"));
    }

    @Test
    public void touchKeysAndText() {
        MainActivity activity = launch();
        View glView = activity.getRootLayout().getChildAt(0);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE};
        for (int action : actions) {
            // The five actions, dispatched as DOWN, MOVE, UP, CANCEL and OUTSIDE, are logged with
            // codes 0 to 4 in that order. So MOVE is 1 and UP is 2, unlike MotionEvent's own
            // values. Each entry reads action, pointer, pointer count, x, y and pressure.
            glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 20f, 0));
        }
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[0].id = 0;
        props[1].id = 1;
        coords[1].x = 30f;
        coords[1].pressure = 0.5f;
        // A two-pointer MOVE produces one engine call per pointer, both with action 1 and count 2.
        // The first pointer keeps the default zero coordinates and pressure; the second reports x
        // 30 and pressure 0.5.
        glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
        idle(ShadowGLSurfaceView.FRAME_MS);
        assertEquals(Arrays.asList("NativeOnTouch 0 0 1 10.0 20.0 1.0", "NativeOnTouch 1 0 1 10.0 20.0 1.0",
                "NativeOnTouch 2 0 1 10.0 20.0 1.0", "NativeOnTouch 3 0 1 10.0 20.0 1.0", "NativeOnTouch 4 0 1 10.0 20.0 1.0",
                "NativeOnTouch 1 0 2 0.0 0.0 0.0", "NativeOnTouch 1 1 2 30.0 0.0 0.5"), calls("NativeOnTouch"));

        // Letter keys reach the engine but the view reports them unhandled, while BACK and
        // BUTTON_A are consumed. Each log entry gives the down flag, the key code and the
        // character; for example, A down is "true 29 97".
        assertFalse(glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertTrue(glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        // Committed text becomes one key-up event per character, with key code -1 and the
        // character, so "hi" logs 104 then 105. Deleting surrounding text becomes a single DEL
        // down and up with character 8, even though the count 3 exceeds the two committed
        // characters.
        InputConnection input = glView.onCreateInputConnection(new EditorInfo());
        input.commitText("hi", 1);
        input.deleteSurroundingText(3, 0);
        idle(ShadowGLSurfaceView.FRAME_MS);
        assertEquals(Arrays.asList("NativeOnKey true 29 97", "NativeOnKey false 29 97", "NativeOnKey true 4 0",
                "NativeOnKey false 96 0", "NativeOnKey false -1 104", "NativeOnKey false -1 105",
                "NativeOnKey true 67 8", "NativeOnKey false 67 8"), calls("NativeOnKey "));
        // Consuming BACK must not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void keyboard() {
        MainActivity activity = launch();
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        GrumpyActivity.showKeyboard();
        idle(ShadowGLSurfaceView.FRAME_MS);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // the keyboard takes 200 px of the visible frame, then the user closes it
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setHeight(270);
        // Shown and hidden are worked out on global layout from the display height. Dropping to
        // 270, 200 px below the 470 set next, reports shown once. Going back to 470 reports
        // hidden, and the repeated layout at the same height adds nothing.
        activity.getRootLayout().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(Arrays.asList("NativeOnKeyboardShown"), calls("NativeOnKeyboard"));
        display.setHeight(470);
        activity.getRootLayout().getViewTreeObserver().dispatchOnGlobalLayout();
        activity.getRootLayout().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(Arrays.asList("NativeOnKeyboardShown", "NativeOnKeyboardHidden"), calls("NativeOnKeyboard"));

        // showKeyboard followed at once by hideKeyboard leaves the keyboard hidden after the
        // frame, so the later call wins.
        GrumpyActivity.showKeyboard();
        GrumpyActivity.hideKeyboard();
        idle(ShadowGLSurfaceView.FRAME_MS);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void permissions() {
        MainActivity activity = launch();
        // The permissions are passed to the engine call as one string separated by semicolons.
        String both = Manifest.permission.CAMERA + ";" + Manifest.permission.RECORD_AUDIO;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // With both permissions granted, the engine hears true after one frame.
        GrumpyActivity.requestPermissions(both, "We need it", "OK");
        idle(ShadowGLSurfaceView.FRAME_MS);
        assertEquals(Arrays.asList("NativeOnRequestPermissionsResult true"), calls("NativeOnRequest"));

        // missing, no rationale: the system request, answered granted
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        GrumpyActivity.requestPermissions(both, "We need it", "OK");
        idle(ShadowGLSurfaceView.FRAME_MS);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        // missing with rationale: the dialog's button leads to the request, answered denied
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        GrumpyActivity.requestPermissions(both, "We need it", "OK");
        idle(ShadowGLSurfaceView.FRAME_MS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // One denied permission makes the whole request report false.
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        idle(ShadowGLSurfaceView.FRAME_MS);
        assertEquals(Arrays.asList("NativeOnRequestPermissionsResult true", "NativeOnRequestPermissionsResult true",
                "NativeOnRequestPermissionsResult false"), calls("NativeOnRequest"));
    }

    /** Answers the system permission request as the platform does, checking it used request code 100. */
    private static void answerPermissions(MainActivity activity, int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivers the answer through the activity-result path under the platform's
        // "@android:requestPermissions:" key, which the platform routes to
        // onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 100, Activity.RESULT_OK, answer);
    }

    @Test
    public void mediaPlayer() throws Exception {
        MainActivity activity = launch();
        // Every data source reports 100 ms of media with no preparation delay, so the non-looping
        // play below ends within the 200 ms idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        MediaPlayer[] media = new MediaPlayer[1];
        // Keeps the latest MediaPlayer created, so the test can check its shadow state; the
        // one-element array lets the lambda write it.
        ShadowMediaPlayer.setCreateListener((mp, s) -> media[0] = mp);
        File music = new File(activity.getFilesDir(), "music.ogg");
        // A real file is needed for setFileSource to succeed, while the missing path fails.
        Files.write(music.toPath(), new byte[16]);

        GrumpyMediaPlayer player = GrumpyActivity.createMediaPlayer();
        // Sources that do not exist return false instead of throwing. The asset splash.jpg is
        // found, so that call succeeds even though the file is an image.
        assertFalse(player.setAssetSource("missing.ogg"));
        assertFalse(player.setFileSource(new File(activity.getFilesDir(), "missing.ogg").getPath()));
        assertTrue(player.setFileSource(music.getPath()));
        assertTrue(player.setAssetSource("splash.jpg"));
        player.play(true);
        assertTrue(media[0].isLooping());
        player.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(media[0]).getState());
        player.resume();
        player.setVolume(0.5f, 0.25f);
        assertEquals(0.25f, shadowOf(media[0]).getRightVolume(), 0f);
        // play(false) turns looping off. With the 100 ms duration, isPlaying turns false once 200
        // ms of looper time have passed.
        player.play(false);
        assertTrue(player.isPlaying());
        idle(200);
        assertFalse(player.isPlaying());
        player.stop();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(media[0]).getState());
        player.release();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(media[0]).getState());
    }

    @Test
    public void audioTrack() {
        launch();
        GrumpyAudioTrack track = GrumpyActivity.createAudioTrack();
        track.initialize(8000, 1600, true, true, true);
        track.uploadSampleData(new byte[1600]);
        track.setVolume(0.5f, 0.5f);
        track.play(true);
        assertTrue(track.isPlaying());
        track.pause();
        assertFalse(track.isPlaying());
        track.resume();
        assertTrue(track.isPlaying());

        track.enablePeriodicNotification(100, "beat");
        // the platform reports a passed period from its native side
        AudioTrack audioTrack = ReflectionHelpers.getField(track, "m_audioTrack");
        ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(audioTrack)),
                ClassParameter.from(int.class, ReflectionHelpers.getStaticField(AudioTrack.class, "NATIVE_EVENT_NEW_POS")),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        idle(ShadowGLSurfaceView.FRAME_MS);
        assertEquals(Arrays.asList("NativeOnPeriodicAudioTrackNotification beat"), calls("NativeOnPeriodic"));

        track.stop();
        assertFalse(track.isPlaying());
        track.release();
        // After release, play does nothing and isPlaying stays false.
        track.play(false);
        assertFalse(track.isPlaying());
    }

    @Test
    public void http() throws Exception {
        launch();
        // Port 0 binds any free port. The handler echoes the method, the X-Game header (null when
        // absent) and the body as "METHOD:header:payload", answering 404 for /missing and 200
        // otherwise.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String payload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = (exchange.getRequestMethod() + ":" + exchange.getRequestHeaders().getFirst("X-Game") + ":" + payload)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int closedPort;
        // Binding and then closing a socket yields a port with nothing listening, so the "down"
        // request fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            request("get", base + "/scores", "GET", null);
            GrumpyURLConnection post = GrumpyActivity.createURLConnection();
            post.addHeader("X-Game", "bubble");
            request(post, "post", base + "/scores", "POST", "level=3");
            request("missing", base + "/missing", "GET", null);
            request("down", "http://127.0.0.1:" + closedPort + "/", "GET", null);

            // Requests run one after another, so their calls appear in order: data then completion
            // for each success. The 404 and the refused connection each report only an error, with
            // no data or completion.
            assertEquals(Arrays.asList("NativeOnHttpDataReceived get GET:null:", "NativeOnHttpRequestCompleted get 200 text/plain"),
                    calls("NativeOnHttp").subList(0, 2));
            assertEquals(Arrays.asList("NativeOnHttpDataReceived post POST:bubble:level=3",
                    "NativeOnHttpRequestCompleted post 200 text/plain"), calls("NativeOnHttp").subList(2, 4));
            assertEquals(Arrays.asList("NativeOnHttpRequestError missing", "NativeOnHttpRequestError down"),
                    calls("NativeOnHttp").subList(4, 6));
        } finally {
            server.stop(0);
        }
    }

    private static void request(String tag, String url, String method, String payload) throws InterruptedException {
        request(GrumpyActivity.createURLConnection(), tag, url, method, payload);
    }

    /** Runs one request and steps frames until its last call reached the engine. */
    private static void request(GrumpyURLConnection connection, String tag, String url, String method, String payload)
            throws InterruptedException {
        connection.setTag(tag);
        connection.setURL(url);
        connection.setMethod(method);
        if (payload != null) {
            connection.setPayload(payload.getBytes(StandardCharsets.UTF_8));
        }
        connection.run();
        // the engine may set up its next request at once; this one keeps what it was run with
        connection.setMethod("PUT");
        connection.clearHeaders();
        // Stops as soon as a completion or error for this tag is logged. Otherwise it gives up
        // after 250 rounds of a 20 ms sleep plus one frame of looper time, at least 5 s of
        // sleeping in all.
        for (int i = 0; i < 250 && calls("NativeOnHttpRequestCompleted " + tag).isEmpty()
                && calls("NativeOnHttpRequestError " + tag).isEmpty(); i++) {
            Thread.sleep(20);
            idle(ShadowGLSurfaceView.FRAME_MS);
        }
    }
}
