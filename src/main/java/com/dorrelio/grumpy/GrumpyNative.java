/*
 * Declares the Java entry points into the native library: engine start-up, surface and frame
 * lifecycle, pause and resume, and the forwarding of touch and key input, user events, permission
 * answers, keyboard visibility, audio notifications and HTTP results. Every method is static and
 * native, so callers reach the library directly without creating an instance.
 */
package com.dorrelio.grumpy;

import android.content.res.AssetManager;

/**
 * The JNI bridge to the native engine. Each method is implemented by the engine library.
 */
public class GrumpyNative {
    static {
        // Runs once, when the class is first used and before any native method can be called; if
        // the library can't be found, UnsatisfiedLinkError is thrown and the class fails to
        // initialize.
        System.loadLibrary( "grumpy" );
    }

    /**
     * Hands the engine its asset source, file locations, screen size, diagonal and top and bottom
     * cutout heights in one call.
     */
    public static native void NativeInitialize( AssetManager assetManager, String filesPath, String externalStoragePath,
                                                int width, int height, float diagonalInches,
                                                int cutoutTopHeight, int cutoutBottomHeight );

    public static native void NativeOnSurfaceCreated();

    public static native void NativeOnSurfaceChanged( int width, int height );

    public static native void NativeDrawFrame();

    public static native void NativeOnPause();

    public static native void NativeOnResume();

    public static native void NativeOnUserEvent( String eventName, String param );

    public static native void NativeOnRequestPermissionsResult( boolean granted );

    public static native void NativeOnKeyboardShown();

    public static native void NativeOnKeyboardHidden();

    public static native void NativeOnTouch( int action, int pointerId, int pointerCount, float x, float y, float pressure );

    public static native void NativeOnKey( boolean down, int keyCode, int unicodeChar );

    public static native void NativeOnPeriodicAudioTrackNotification( String tag );

    public static native void NativeOnHttpDataReceived( String tag, byte[] data );

    public static native void NativeOnHttpRequestCompleted( String tag, int responseCode, String contentType );

    public static native void NativeOnHttpRequestError( String tag );
}
