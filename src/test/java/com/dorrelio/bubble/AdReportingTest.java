/*
 * Checks that analytics events go to the reporting providers of the default served sequence: plain
 * events and events with data reach both Firebase Analytics and Flurry, install milestones become
 * conversion events, and a failed reload is itself reported as a mediationServerError event to
 * both.
 */
package com.dorrelio.bubble;

import static org.junit.Assert.*;

import com.dorrelio.admanager.provider.ProviderManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdReportingTest {
    @Rule
    public GameHost.Storage m_tmp = new GameHost.Storage();

    @Test
    public void eventsReachTheReportingProvidersOfTheSequence() throws Exception {
        ActivityController<MainActivity> controller = GameHost.launch("Australia/Sydney", true);
        // Waiting for Flurry's init makes sure both reporting providers are live before events are
        // sent.
        GameHost.await("Flurry", "init with key flurry-api-key");

        MainActivity.reportEvent("levelStart");
        // The data is given as key then value and logged as a map, here {level=3}.
        MainActivity.reportEventWithData("levelEnd", "level", "3");
        for (String tag : new String[] {"FirebaseAnalytics", "Flurry"}) {
            assertTrue(GameHost.logged(tag, "event: levelStart {}"));
            assertTrue(GameHost.logged(tag, "event: levelEnd {level=3}"));
        }

        // Each milestone name becomes a conversion event: 1LevelMilestone gives
        // conversionOneLevel, 2LevelsMilestone conversionTwoLevels and 3LevelsMilestone
        // conversionThreeLevels.
        MainActivity.reportInstallMilestone("1LevelMilestone");
        MainActivity.reportInstallMilestone("2LevelsMilestone");
        MainActivity.reportInstallMilestone("3LevelsMilestone");
        assertTrue(GameHost.logged("FirebaseAnalytics", "event: conversionOneLevel {}"));
        assertTrue(GameHost.logged("FirebaseAnalytics", "event: conversionTwoLevels {}"));
        assertEquals("event: conversionThreeLevels {}", GameHost.last("FirebaseAnalytics", "event"));

        // a crash-report event of MainActivity's listener: the reload finds no object
        m_tmp.use();
        ProviderManager.getInstance().reloadMediationData(controller.get());
        GameHost.await("Grumpy", "onMediationServerError: firebaseFailure");
        assertEquals("event: mediationServerError {}", GameHost.last("FirebaseAnalytics", "event"));
        assertEquals("event: mediationServerError {}", GameHost.last("Flurry", "event"));
    }
}
