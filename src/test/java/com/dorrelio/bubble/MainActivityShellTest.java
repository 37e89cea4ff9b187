package com.dorrelio.bubble;

import static com.dorrelio.bubble.GameHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorrelio.admanager.worker.Worker;
import com.dorrelio.admanager.worker.WorkerManager;
import com.dorrelio.grumpy.GrumpyActivity;
import com.dorrelio.grumpy.WebBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

/** Issue 3, jobs 9-12: the engine's calls into GrumpyActivity and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityShellTest {
    private static MainActivity launch() {
        MainActivity activity = GameHost.launch().get();
        idle(100);
        return activity;
    }

    @Test
    public void browser() {
        MainActivity activity = launch();
        GrumpyActivity.launchExternalBrowser("http://127.0.0.1/help", true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/help", shadowOf(webView).getLastLoadedUrl());

        GrumpyActivity.launchExternalBrowser("http://127.0.0.1/news", false);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/news"), intent.getData());

        MainActivity.showPrivacyPolicy();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://www.iubenda.com/privacy-policy/"));
    }

    @Test
    public void smallHelpers() throws Exception {
        MainActivity activity = launch();
        assertEquals(TimeZone.getDefault().getID(), GrumpyActivity.getLocalTimezoneName());
        assertArrayEquals(new int[]{0, 0}, activity.getDisplayCutoutHeights());
        assertEquals("com.dg.dorrelio.bubble.pop.quest.fairy.king", MainActivity.getAppPackageName());
        assertEquals("king", MainActivity.getAppArtSetName());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
                MainActivity.getPicturesPath());

        File photo = new File(activity.getFilesDir(), "Shots/photo.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[42]);
        MainActivity.saveImageAsPhoto(photo.getPath());
        ContentValues row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(42L, (long) row.getAsLong(MediaStore.Images.Media.SIZE));
        assertEquals(photo.getParent().toLowerCase().hashCode(), (int) row.getAsInteger(MediaStore.Images.ImageColumns.BUCKET_ID));
        assertEquals("shots", row.getAsString(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));

        assertTrue(MainActivity.isNetworkReachable());
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(MainActivity.isNetworkReachable());

        MainActivity.quitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashAndSpinner() {
        MainActivity activity = launch();
        RelativeLayout root = activity.getRootLayout();
        View splash = root.getChildAt(1);
        int children = root.getChildCount();
        MainActivity.removeSplashScreen();
        idle(400);
        assertEquals(-1, root.indexOfChild(splash));
        MainActivity.removeSplashScreen();
        idle(400);
        assertEquals(children - 1, root.getChildCount());

        MainActivity.showLoadingIndicator();
        MainActivity.showLoadingIndicator();
        idle(100);
        assertEquals(children, root.getChildCount());
        ViewGroup spinner = (ViewGroup) root.getChildAt(children - 1);
        assertTrue(spinner.getChildAt(0) instanceof ProgressBar);
        int[] rules = ((RelativeLayout.LayoutParams) spinner.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        MainActivity.hideLoadingIndicator();
        idle(100);
        assertEquals(children - 1, root.getChildCount());
    }

    @Test
    public void backPressGoesToWorkersFirst() {
        MainActivity activity = launch();
        boolean[] take = {true};
        WorkerManager.getInstance().registerWorker(new Worker() {
            @Override
            public boolean onActivityBackPressed(Activity a) {
                return take[0];
            }
        });
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        take[0] = false;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
