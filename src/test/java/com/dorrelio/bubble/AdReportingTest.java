package com.dorrelio.bubble;

import static org.junit.Assert.*;

import com.dorrelio.admanager.provider.ProviderManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdReportingTest {
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("storage.dir");
    }

    @Test
    public void eventsReachTheReportingProvidersOfTheSequence() throws Exception {
        ActivityController<MainActivity> controller = AdHarness.launch("Australia/Sydney");
        AdHarness.await("Flurry", "init with key flurry-api-key");

        MainActivity.reportEvent("levelStart");
        MainActivity.reportEventWithData("levelEnd", "level", "3");
        for (String tag : new String[] {"FirebaseAnalytics", "Flurry"}) {
            assertTrue(AdHarness.lines(tag).contains("event: levelStart {}"));
            assertTrue(AdHarness.lines(tag).contains("event: levelEnd {level=3}"));
        }

        MainActivity.reportInstallMilestone("1LevelMilestone");
        MainActivity.reportInstallMilestone("2LevelsMilestone");
        MainActivity.reportInstallMilestone("3LevelsMilestone");
        assertTrue(AdHarness.lines("FirebaseAnalytics").contains("event: conversionOneLevel {}"));
        assertTrue(AdHarness.lines("FirebaseAnalytics").contains("event: conversionTwoLevels {}"));
        assertEquals("event: conversionThreeLevels {}", AdHarness.last("FirebaseAnalytics", "event"));

        // a crash-report event of MainActivity's listener: the reload finds no object
        System.setProperty("storage.dir", m_tmp.getRoot().getPath());
        ProviderManager.getInstance().reloadMediationData(controller.get());
        AdHarness.await("Grumpy", "onMediationServerError: firebaseFailure");
        assertEquals("event: mediationServerError {}", AdHarness.last("FirebaseAnalytics", "event"));
        assertEquals("event: mediationServerError {}", AdHarness.last("Flurry", "event"));
    }
}
