package com.dorrelio.bubble;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdNoSequenceObjectTest {
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("storage.dir");
    }

    @Test
    public void anAbsentObjectIsAnErrorAndTheCachedCopyIsUsed() throws Exception {
        System.setProperty("storage.dir", m_tmp.getRoot().getPath());
        RuntimeEnvironment.getApplication().getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE).edit()
                .putString("sequence", "{\"enabled\":{\"firebase\":true},\"ads\":{\"reporting\":{\"default\":[{\"firebase\":100}]}}}").commit();

        AdHarness.launch("UTC");
        AdHarness.await("Grumpy", "onMediationServerError: firebaseFailure");
        assertEquals("collection enabled: true", AdHarness.last("FirebaseAnalytics", "collection"));
        assertTrue(AdHarness.lines("Ads.ProviderManager").contains("provider admob(core) isn't enabled"));

        MainActivity.reportEvent("levelStart");
        assertEquals("event: levelStart {}", AdHarness.last("FirebaseAnalytics", "event"));
    }
}
