/*
 * Checks the cache fallback when no sequence object is served: a cached sequence enabling only
 * Firebase reporting is stored before launch, the download reports a firebaseFailure server error,
 * and the cached copy is used, so Firebase Analytics receives events while AdMob stays disabled.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdNoSequenceObjectTest {
    @Rule
    public GameHost.Storage m_tmp = new GameHost.Storage();

    @Test
    public void anAbsentObjectIsAnErrorAndTheCachedCopyIsUsed() throws Exception {
        m_tmp.use();
        // Written before launch so the copy is already there when the download fails.
        RuntimeEnvironment.getApplication().getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE).edit()
                .putString("sequence", "{\"enabled\":{\"firebase\":true},\"ads\":{\"reporting\":{\"default\":[{\"firebase\":100}]}}}").commit();

        GameHost.launch("UTC", true);
        GameHost.await("Grumpy", "onMediationServerError: firebaseFailure");
        assertEquals("collection enabled: true", GameHost.last("FirebaseAnalytics", "collection"));
        assertTrue(GameHost.logged("Ads.ProviderManager", "provider admob(core) isn't enabled"));

        MainActivity.reportEvent("levelStart");
        assertEquals("event: levelStart {}", GameHost.last("FirebaseAnalytics", "event"));
    }
}
