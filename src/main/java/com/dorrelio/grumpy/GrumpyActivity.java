/*
 * Hosts a full-screen OpenGL view and passes Android events to native code through GrumpyNative.
 * onCreate stores the activity in a static singleton, turns on immersive mode and watches layout
 * changes to detect the soft keyboard. Lifecycle, permission and keyboard results go to native
 * code, mostly queued onto the GL view's thread. Most static helpers reach the activity through
 * that singleton, so they depend on onCreate having run. Permission requests use request code 100,
 * and onRequestPermissionsResult answers them with one granted flag.
 */
package com.dorrelio.grumpy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.TimeZone;

public class GrumpyActivity extends AppCompatActivity {
    private static final String TAG = "GrumpyActivity";
    /**
     * Set in onCreate and read by the static helpers; nothing here clears it, since onDestroy ends
     * the process.
     */
    private static GrumpyActivity m_singleton;

    private GrumpyGLView m_glView;
    private RelativeLayout m_rootLayout;
    private boolean m_immersiveModeEnabled;
    /**
     * Set by the layout listener when a keypad-sized gap appears, and cleared when the gap goes
     * away.
     */
    private boolean m_keyboardDidShow;
    /**
     * Set when showKeyboard opens the keyboard and cleared when it is hidden; native code hears of
     * a dismissal only while this is true.
     */
    private boolean m_keyboardShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_singleton = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // allow drawing in safe area
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets content extend into the cutout on the short edges. getDisplayCutoutHeights
            // reports the insets that need to be kept clear.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // ensure use of immersive mode
        m_immersiveModeEnabled = false;

        try {
            // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists from KitKat (API 19) on, so immersive mode is
            // used only on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                m_immersiveModeEnabled = true;
            }

            if (m_immersiveModeEnabled) {
                Log.v(TAG, "Enable immersive mode");

                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // When the system shows the bars again, for example after a swipe, the
                        // fullscreen flag is cleared and immersive mode is applied again.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            applyImmersiveMode();
                        }
                    }
                });
            }
        } catch (Throwable ignored) {
        }

        // create root layout
        m_rootLayout = new RelativeLayout(this);

        // create layer for opengl
        m_glView = new GrumpyGLView(this);

        // setup gui
        m_rootLayout.addView(m_glView);

        setContentView(m_rootLayout,
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT));

        // setup keyboard events
        m_rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                m_rootLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = m_rootLayout.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // A gap under 100 pixels counts as closed. For example, a root height of 2000 with
                // a visible frame from 0 to 1200 gives 800, which counts as shown, while a frame
                // from 0 to 1950 gives 50, which counts as hidden. This runs on every layout pass,
                // so either handler can be called many times in a row.
                if (keypadHeight < 100) {
                    // keyboard is closed
                    onKeyboardHidden();
                } else {
                    // keyboard is opened
                    onKeyboardShown();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");

        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "Exit");

        // Kills the whole process once the activity is destroyed, so native state and statics such
        // as m_singleton start fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        // The native pause is queued on the GL thread before m_glView.onPause() is called, so it
        // is already in that thread's queue when the pause is requested.
        m_glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                GrumpyNative.NativeOnPause();
            }
        });

        // Note that the m_glView.onPause() method sends a message to the
        // rendering thread to release the EGL surface. This will occur
        // *before* the activity's onPause() is called.
        m_glView.onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        // call super version regardless
        super.onResume();
        // The GL view is resumed before NativeOnResume is queued, the reverse of the order used in
        // onPause.
        m_glView.onResume();

        // restart bridge feature
        m_glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                GrumpyNative.NativeOnResume();
            }
        });
    }

    public RelativeLayout getRootLayout() {
        return m_rootLayout;
    }

    public void enqueueUserEvent(final String eventName, final String param) {
        m_glView.queueUserEvent(new Runnable() {
            @Override
            public void run() {
                GrumpyNative.NativeOnUserEvent(eventName, param);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Applies the immersive flags again each time the window regains focus, for example
            // after a dialog closes.
            applyImmersiveMode();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        Log.d(TAG, "onRequestPermissionsResult: requestCode=" + requestCode);

        switch (requestCode) {
            // 100 is the request code that requestPermissions uses; other codes are ignored.
            case 100:
                // notify m_glView
                boolean bRequestGranted = false;

                // The request counts as denied if at least one permission is denied.
                if (grantResults.length > 0) {
                    // An empty grantResults, which Android gives when the request is interrupted,
                    // counts as denied. Otherwise a single denial makes the whole request denied;
                    // for example, {GRANTED, DENIED} gives false.
                    bRequestGranted = true;

                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            Log.d(TAG, "permission not granted: " + permissions[i]);
                            bRequestGranted = false;
                        }
                    }
                }

                Log.d(TAG, "permission grant result: " + bRequestGranted);

                final boolean bFinalGranted = bRequestGranted;

                m_glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {

                        GrumpyNative.NativeOnRequestPermissionsResult(bFinalGranted);
                    }
                });

                break;
        }
    }

    private void onKeyboardShown() {
        Log.d(TAG, "keyboard shown");

        // Nothing filters repeats, so native code may receive this on several layout passes in a
        // row.
        m_keyboardDidShow = true;

        try {
            GrumpyNative.NativeOnKeyboardShown();
        } catch (Throwable t) {
            Log.e(TAG, "error in onKeyboardShown: " + t.toString(),
                    t);
        }
    }

    private void onKeyboardHidden() {
        // Only a shown-to-hidden change is logged. Native code is told only when showKeyboard had
        // set m_keyboardShown, and clearing that flag here lets a later showKeyboard open the
        // keyboard again.
        boolean wasVisible = m_keyboardDidShow;

        m_keyboardDidShow = false;

        if (wasVisible) {
            Log.v(TAG, "keyboard hidden");
        }

        if (m_keyboardShown) {
            if (wasVisible) {
                Log.v(TAG, "keyboard dismissed");

                m_keyboardShown = false;

                try {
                    GrumpyNative.NativeOnKeyboardHidden();
                } catch (Throwable t) {
                    Log.e(TAG, "error in onKeyboardHidden: "
                            + t.toString(), t);
                }
            }
        }
    }

    /**
     * Activates immersive mode on Kitkat devices.
     */
    @SuppressLint("NewApi")
    private void applyImmersiveMode() {
        try {
            if (m_immersiveModeEnabled) {
                // ORs these onto the current flags instead of replacing them, which hides the
                // status and navigation bars. With STICKY, the bars reappear briefly on a swipe
                // and then hide again.
                int flags = getWindow().getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                getWindow().getDecorView().setSystemUiVisibility(flags);
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in applyImmersiveMode: " + t.toString(),
                    t);
        }
    }

    // returns heights of cutouts (top and bottom) in pixels
    public int[] getDisplayCutoutHeights() {
        // grab those heights
        int[] ret = {0, 0};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            try
            {
                // getRootWindowInsets returns null while the view is not attached, which leaves
                // {0, 0}.
                WindowInsets insets =
                        getWindow().getDecorView().getRootWindowInsets();

                if (insets != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();

                    if (cutout != null) {
                        // Safe insets are in pixels, with index 0 for the top and 1 for the
                        // bottom. A device without a cutout gives a null cutout and keeps the
                        // zeros.
                        ret[0] = cutout.getSafeInsetTop();
                        ret[1] = cutout.getSafeInsetBottom();
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "error in getDisplayCutoutHeights: " + e.toString());
            }
        }

        return ret;
    }

    public static GrumpyMediaPlayer createMediaPlayer()
    {
        return new GrumpyMediaPlayer(m_singleton);
    }

    public static GrumpyAudioTrack createAudioTrack()
    {
        return new GrumpyAudioTrack();
    }

    public static GrumpyURLConnection createURLConnection()
    {
        // Reads m_singleton's GL view, so this throws a NullPointerException if it is called
        // before onCreate.
        return new GrumpyURLConnection(m_singleton.m_glView);
    }

    public static void launchExternalBrowser(String url, boolean asOverlay) {
        try {
            // Overlay mode opens the in-app WebBrowserActivity with the address in the "url"
            // extra. Otherwise ACTION_VIEW hands the URI to whatever app handles it, and the
            // exception for a missing handler is only logged.
            if (asOverlay) {
                Intent intent = new Intent(m_singleton, WebBrowserActivity.class);
                intent.putExtra("url", url);
                m_singleton.startActivity(intent);
            } else {
                Uri uriUrl = Uri.parse(url);
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                m_singleton.startActivity(launchBrowser);
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in launchExternalBrowser: " + t.toString(), t);
        }
    }

    public static String getLocalTimezoneName() {
        TimeZone tz = Calendar.getInstance().getTimeZone();

        // Returns a zone ID such as "Europe/Paris", not a display name or an offset.
        return tz.getID();
    }

    public static void showKeyboard() {
        try {
            final InputMethodManager mgr = (InputMethodManager) m_singleton
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // The state checks and flag change run on the UI thread. A second call while
            // m_keyboardShown is true does nothing.
            m_singleton.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!m_singleton.m_keyboardShown && m_singleton.m_glView != null) {
                        Log.d(TAG, "show keyboard");

                        m_singleton.m_keyboardShown = true;

                        mgr.showSoftInput(m_singleton.m_glView, 0);
                        m_singleton.m_glView.requestFocus();
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "error in showKeyboard: " + t.toString(), t);
        }
    }

    public static void hideKeyboard() {
        try {
            final InputMethodManager mgr = (InputMethodManager) m_singleton
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            m_singleton.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Acts only if showKeyboard opened the keyboard. Clearing m_keyboardShown
                    // first means onKeyboardHidden will not report this dismissal to native code.
                    if (m_singleton.m_keyboardShown && m_singleton.m_glView != null) {
                        Log.d(TAG, "hide keyboard");

                        m_singleton.m_keyboardShown = false;

                        mgr.showSoftInput(m_singleton.m_glView, 0);

                        mgr.hideSoftInputFromWindow(m_singleton.m_glView.getWindowToken(), 0);
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "error in hideKeyboard: " + t.toString(), t);
        }
    }

    public static void requestPermissions(String permissionsString, final String rationaleText, final String rationaleButton) {
        String[] permissionsArray;

        // Permissions arrive as one string separated by ";". For example,
        // "android.permission.CAMERA;android.permission.RECORD_AUDIO" gives two entries, and null
        // gives none.
        if (permissionsString != null) {
            // parse permissions
            permissionsArray = permissionsString.split(";");
        } else {
            permissionsArray = new String[0];
        }

        final String[] finalPermissionsArray = permissionsArray;

        // determine if we already have the permissions
        boolean bHasPermissions = true;
        int iFirstMissingPermission = -1;

        // Stops at the first permission that is not granted; that entry alone decides whether a
        // rationale is shown.
        for (int i = 0; i < finalPermissionsArray.length; i++) {
            if (ContextCompat.checkSelfPermission(m_singleton, finalPermissionsArray[i]) != PackageManager.PERMISSION_GRANTED) {
                iFirstMissingPermission = i;
                bHasPermissions = false;
                break;
            }
        }

        // If any permission is missing, the whole list is requested again, not only the missing
        // entries.
        if (!bHasPermissions) {
            // check if we need to show a rationale for the request
            if (ActivityCompat.shouldShowRequestPermissionRationale(m_singleton, finalPermissionsArray[iFirstMissingPermission])) {
                Log.d(TAG, "show permissions rationale");

                m_singleton.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(m_singleton);
                        dialog.setMessage(rationaleText);
                        // Pressing the button and cancelling, for example with Back, both lead on
                        // to the request. Touches outside the dialog do not cancel it.
                        dialog.setNeutralButton(rationaleButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Log.d(TAG, "request permissions now");
                                ActivityCompat.requestPermissions(m_singleton, finalPermissionsArray, 100);
                            }
                        });

                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                Log.d(TAG, "request permissions now");
                                ActivityCompat.requestPermissions(m_singleton, finalPermissionsArray, 100);
                            }
                        });

                        AlertDialog alert = dialog.create();

                        alert.setCanceledOnTouchOutside(false);
                        alert.show();
                    }
                });
            } else {
                // runOnUiThread lets this method be called from any thread while the request
                // itself runs on the UI thread.
                m_singleton.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // request permission directly
                        Log.d(TAG, "request permissions directly");
                        ActivityCompat.requestPermissions(m_singleton, finalPermissionsArray, 100);
                    }
                });
            }
        } else {
            // When everything is already granted, or the list is empty or null, native code gets
            // true on the GL thread. No system dialog appears and onRequestPermissionsResult is
            // not called.
            m_singleton.m_glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    GrumpyNative.NativeOnRequestPermissionsResult(true);
                }
            });
        }
    }
}
