/*
 * Tests the calls the engine makes into GrumpyActivity and MainActivity, each against a
 * MainActivity launched through launch(). They cover opening a browser, and small getters with
 * network state. Saved images must reach the media store. The splash must come off and the loading
 * indicator go on and off. Back presses must go to registered workers before the activity
 * finishes. MediaStoreProvider is registered under MediaStore.AUTHORITY and refuses the _data
 * column. So saveImageAsPhoto has to insert metadata only and write the bytes through openFile.
 */
package com.dorrelio.bubble;

import static com.dorrelio.bubble.GameHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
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
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The engine's calls into GrumpyActivity and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityShellTest {
    /**
     * The 100 ms idle lets work posted during setup run before the test calls into the activity.
     */
    private static MainActivity launch() {
        MainActivity activity = GameHost.launch().get();
        idle(100);
        return activity;
    }

    @Test
    public void browser() {
        MainActivity activity = launch();
        // true opens the in-app WebBrowserActivity; the false call below instead starts a plain
        // ACTION_VIEW of the URL.
        GrumpyActivity.launchExternalBrowser("http://127.0.0.1/help", true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
        // The browser's WebView is the first child of its content view.
        WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/help", shadowOf(webView).getLastLoadedUrl());

        GrumpyActivity.launchExternalBrowser("http://127.0.0.1/news", false);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/news"), intent.getData());

        MainActivity.showPrivacyPolicy();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the start of the URL is checked, not the full policy address.
        assertTrue(intent.getDataString().startsWith("https://www.iubenda.com/privacy-policy/"));
    }

    @Test
    public void smallHelpers() throws Exception {
        MainActivity activity = launch();
        assertEquals(TimeZone.getDefault().getID(), GrumpyActivity.getLocalTimezoneName());
        // The emulated display has no cutout, so both heights are 0.
        assertArrayEquals(new int[]{0, 0}, activity.getDisplayCutoutHeights());
        assertEquals("com.dg.dorrelio.bubble.pop.quest.fairy.king", MainActivity.getAppPackageName());
        assertEquals("king", MainActivity.getAppArtSetName());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
                MainActivity.getPicturesPath());

        assertTrue(MainActivity.isNetworkReachable());
        // With no active network info, isNetworkReachable turns false, so it follows the
        // ConnectivityManager's active network.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(MainActivity.isNetworkReachable());

        MainActivity.quitApp();
        assertTrue(activity.isFinishing());
    }

    /** The device's media store as Android 10 and later keep it: no _data, bytes through openFile. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each insert's values in order; a row's id is its 1-based position in this list.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Same refusal the platform makes from Android 10 on, so inserting _data fails here as
            // on a device.
            if (values.containsKey(MediaStore.Images.ImageColumns.DATA))
                throw new IllegalArgumentException("Mutation of _data is not allowed");
            rows.add(values);
            // The first insert gets id 1 and the second id 2, which the test later rebuilds with
            // withAppendedId.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each id maps to one cache file, "media-1" or "media-2". So bytes written through one
            // open can be read back by a later openInputStream on the same URI.
            File file = new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
            // parseMode turns the resolver's mode string into the flags open expects.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * The test needs only insert and openFile, so the rest return null, 0 or true.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void savedImagesReachTheMediaStore() throws Exception {
        MainActivity activity = launch();
        // Registered under MediaStore.AUTHORITY, so the resolver routes media URIs to this
        // provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // One photo sits under the public Pictures directory and one under the app's files
        // directory, and both must still reach the media store.
        File[] photos = {new File(MainActivity.getPicturesPath(), "BubbleQuest/level9.png"),
                new File(activity.getFilesDir(), "Shots/photo.png")};
        for (int i = 0; i < photos.length; i++) {
            photos[i].getParentFile().mkdirs();
            // Each file holds five bytes: four fixed header bytes plus i, so the two contents
            // differ and SIZE must be 5.
            Files.write(photos[i].toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', (byte) i});
            MainActivity.saveImageAsPhoto(photos[i].getPath());
        }
        assertEquals(2, media.rows.size());
        for (int i = 0; i < photos.length; i++) {
            // The rows are read back with ids 1 and 2, in the order the images were saved.
            Uri item = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1);
            try (InputStream in = activity.getContentResolver().openInputStream(item)) {
                assertArrayEquals(Files.readAllBytes(photos[i].toPath()), in.readAllBytes());
            }
        }
        ContentValues row = media.rows.get(1);
        assertEquals(5L, (long) row.getAsLong(MediaStore.Images.Media.SIZE));
        // BUCKET_ID is the hashCode of the lower-cased parent path, here the path of the Shots
        // folder.
        assertEquals(photos[1].getParent().toLowerCase().hashCode(), (int) row.getAsInteger(MediaStore.Images.ImageColumns.BUCKET_ID));
        // The bucket name is the lower-cased folder name, so "Shots" becomes "shots".
        assertEquals("shots", row.getAsString(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
        // RELATIVE_PATH is the Pictures directory even for the image saved from the app's files
        // directory.
        assertEquals(Environment.DIRECTORY_PICTURES, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void splashAndSpinner() {
        MainActivity activity = launch();
        RelativeLayout root = activity.getRootLayout();
        // The splash container is the root's child 1.
        View splash = root.getChildAt(1);
        int children = root.getChildCount();
        MainActivity.removeSplashScreen();
        // The removal is posted, so the looper has to run before the splash is gone.
        idle(400);
        assertEquals(-1, root.indexOfChild(splash));
        // A second removal must change nothing, leaving exactly one child fewer than at launch.
        MainActivity.removeSplashScreen();
        idle(400);
        assertEquals(children - 1, root.getChildCount());

        MainActivity.showLoadingIndicator();
        // Two show calls add only one spinner, so the child count rises by one.
        MainActivity.showLoadingIndicator();
        idle(100);
        assertEquals(children, root.getChildCount());
        // The spinner is added last, at the end of the root's children.
        ViewGroup spinner = (ViewGroup) root.getChildAt(children - 1);
        assertTrue(spinner.getChildAt(0) instanceof ProgressBar);
        int[] rules = ((RelativeLayout.LayoutParams) spinner.getLayoutParams()).getRules();
        // The spinner container is pinned to the bottom of the root.
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        MainActivity.hideLoadingIndicator();
        idle(100);
        assertEquals(children - 1, root.getChildCount());
    }

    @Test
    public void backPressGoesToWorkersFirst() {
        MainActivity activity = launch();
        // A one-element array lets the anonymous worker read an answer that the test changes
        // later.
        boolean[] take = {true};
        WorkerManager.getInstance().registerWorker(new Worker() {
            @Override
            public boolean onActivityBackPressed(Activity a) {
                return take[0];
            }
        });
        // The worker returns true and so takes the press, and the activity keeps running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        take[0] = false;
        // Once no worker takes the press, the default back handling finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
