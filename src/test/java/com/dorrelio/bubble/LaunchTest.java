/*
 * Launches MainActivity and checks its first frame of state. The root RelativeLayout holds the
 * GLSurfaceView at index 0 and a container with the splash image at index 1. ShadowGrumpyNative's
 * recorded calls must include NativeInitialize with the AssetManager and the device's real display
 * size, and NativeOnSurfaceCreated.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorrelio.hoststubs.ShadowGrumpyNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsSplashAboveGlViewAndStartsEngine() {
        MainActivity activity = GameHost.launch().get();
        GameHost.idle(100);

        RelativeLayout root = activity.getRootLayout();
        assertTrue(root.getChildAt(0) instanceof GLSurfaceView);
        // added after the GL view, so drawn above it
        ImageView splash = (ImageView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        assertNotNull(splash.getDrawable());

        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics gives the full display size, system bars included, which is what
        // NativeInitialize must be passed.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        List<String> calls = ShadowGrumpyNative.calls();
        // The surrounding spaces keep a width such as 480 from matching inside 1480; the call list
        // is the failure message.
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("NativeInitialize AssetManager ")
                && c.contains(" " + dm.widthPixels + " " + dm.heightPixels + " ")));
        assertTrue(calls.contains("NativeOnSurfaceCreated"));
    }
}
