/*
 * Checks the cross-promo feed across three downloads: the first lists five apps and makes the wall
 * ready; pointing storage.dir at an empty temporary folder makes the object absent, which reports
 * a server error while the copy cached from the first download keeps the wall ready; writing a
 * feed with an empty apps list there then makes the wall unavailable.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;

import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The feed from the storage stand-in makes the wall ready, unavailable, or falls back to the cache. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoFeedTest {
    @Rule
    public TemporaryFolder m_storage = new TemporaryFolder();

    @Test
    public void feedWithAppsMakesTheWallReadyAndLaterFeedsChangeIt() throws Exception {
        MainActivity activity = GameHost.launch(GameHost.OUTSIDE_EEA, true).get();
        GameHost.idle();
        // Waiting for the ready callback rather than the flag makes sure the feed download has
        // finished before it is read.
        GameHost.until("wall ready", () -> GameHost.heard("providerManagerOnCrossPromoWallReady null"));
        assertTrue(MainActivity.isOfferwallReady());
        JSONObject downloaded = ProviderManager.getInstance().getCrossPromoFeed();
        assertEquals(5, downloaded.getJSONArray("apps").length());

        // the object is absent: a server error, and the copy cached from the last download
        System.setProperty("storage.dir", m_storage.getRoot().getPath());
        ProviderManager.getInstance().reloadCrossPromoData(activity);
        GameHost.until("server error", () -> GameHost.logged("Grumpy", "onCrossPromoServerError: firebaseFailure"));
        JSONObject cached = ProviderManager.getInstance().getCrossPromoFeed();
        // The cached feed is a distinct object whose text equals the downloaded one.
        assertNotSame(downloaded, cached);
        assertEquals(downloaded.toString(), cached.toString());
        assertTrue(MainActivity.isOfferwallReady());

        // a later feed without apps
        File feed = new File(m_storage.getRoot(), "game-backend.example/crosspromo/android/crosspromo.json");
        feed.getParentFile().mkdirs();
        Files.write(feed.toPath(), "{\"apps\": []}".getBytes("UTF-8"));
        ProviderManager.getInstance().reloadCrossPromoData(activity);
        // An empty apps list is enough to make the wall unavailable.
        GameHost.until("wall unavailable", () -> GameHost.heard("providerManagerOnCrossPromoWallUnavailable null"));
        assertFalse(MainActivity.isOfferwallReady());
    }
}
