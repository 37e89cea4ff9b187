// Host stand-in for the native engine behind com.dorrelio.grumpy.GrumpyNative: prints and records each call.
package com.dorrelio.hoststubs;

import android.content.res.AssetManager;

import com.dorrelio.grumpy.GrumpyNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each call is printed as "engine: <Method> <args...>" and recorded without the prefix;
 * NativeDrawFrame is only counted. Byte arrays show as UTF-8 text, an AssetManager as
 * "AssetManager".
 */
@Implements(GrumpyNative.class)
public class ShadowGrumpyNative {
    private static final List<String> m_calls = new ArrayList<String>();
    private static final AtomicInteger m_frames = new AtomicInteger();

    public static List<String> calls() {
        synchronized (m_calls) {
            return new ArrayList<String>(m_calls);
        }
    }

    @Resetter
    public static void clear() {
        synchronized (m_calls) {
            m_calls.clear();
        }
        m_frames.set(0);
    }

    public static int frames() {
        return m_frames.get();
    }

    private static void record(String method, Object... args) {
        StringBuilder line = new StringBuilder(method);
        for (Object arg : args) {
            line.append(' ');
            if (arg instanceof byte[]) {
                line.append(new String((byte[]) arg, StandardCharsets.UTF_8));
            } else if (arg instanceof AssetManager) {
                line.append("AssetManager");
            } else {
                line.append(arg);
            }
        }
        synchronized (m_calls) {
            m_calls.add(line.toString());
            System.out.println("engine: " + line);
        }
    }

    /**
     * Robolectric runs this method in place of the static initializer of GrumpyNative, so nothing
     * that initializer does happens on the host.
     */
    @Implementation
    protected static void __staticInitializer__() {
        // The engine library is not loaded on the host.
    }

    @Implementation
    public static void NativeInitialize(AssetManager assetManager, String filesPath, String externalStoragePath,
                                        int width, int height, float diagonalInches,
                                        int cutoutTopHeight, int cutoutBottomHeight) {
        record("NativeInitialize", assetManager, filesPath, externalStoragePath, width, height, diagonalInches,
                cutoutTopHeight, cutoutBottomHeight);
    }

    @Implementation
    public static void NativeOnSurfaceCreated() {
        record("NativeOnSurfaceCreated");
    }

    @Implementation
    public static void NativeOnSurfaceChanged(int width, int height) {
        record("NativeOnSurfaceChanged", width, height);
    }

    @Implementation
    public static void NativeDrawFrame() {
        m_frames.incrementAndGet();
    }

    @Implementation
    public static void NativeOnPause() {
        record("NativeOnPause");
    }

    @Implementation
    public static void NativeOnResume() {
        record("NativeOnResume");
    }

    @Implementation
    public static void NativeOnUserEvent(String eventName, String param) {
        record("NativeOnUserEvent", eventName, param);
    }

    @Implementation
    public static void NativeOnRequestPermissionsResult(boolean granted) {
        record("NativeOnRequestPermissionsResult", granted);
    }

    @Implementation
    public static void NativeOnKeyboardShown() {
        record("NativeOnKeyboardShown");
    }

    @Implementation
    public static void NativeOnKeyboardHidden() {
        record("NativeOnKeyboardHidden");
    }

    @Implementation
    public static void NativeOnTouch(int action, int pointerId, int pointerCount, float x, float y, float pressure) {
        record("NativeOnTouch", action, pointerId, pointerCount, x, y, pressure);
    }

    @Implementation
    public static void NativeOnKey(boolean down, int keyCode, int unicodeChar) {
        record("NativeOnKey", down, keyCode, unicodeChar);
    }

    @Implementation
    public static void NativeOnPeriodicAudioTrackNotification(String tag) {
        record("NativeOnPeriodicAudioTrackNotification", tag);
    }

    @Implementation
    public static void NativeOnHttpDataReceived(String tag, byte[] data) {
        record("NativeOnHttpDataReceived", tag, data);
    }

    @Implementation
    public static void NativeOnHttpRequestCompleted(String tag, int responseCode, String contentType) {
        record("NativeOnHttpRequestCompleted", tag, responseCode, contentType);
    }

    @Implementation
    public static void NativeOnHttpRequestError(String tag) {
        record("NativeOnHttpRequestError", tag);
    }
}
