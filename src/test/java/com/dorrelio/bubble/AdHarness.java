package com.dorrelio.bubble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Launches MainActivity on an online device in a time zone and reads what the stand-ins logged. */
final class AdHarness {
    private AdHarness() {
    }

    static ActivityController<MainActivity> launch(String timeZone) {
        TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper (and lets background downloads post back) until the line is logged. */
    static void await(String tag, String msg) throws InterruptedException {
        await(tag, msg, 1);
    }

    static void await(String tag, String msg, int times) throws InterruptedException {
        for (int i = 0; i < 100 && count(tag, msg) < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(tag + ": " + msg + " x" + times + " in " + lines(tag), count(tag, msg) >= times);
    }

    private static int count(String tag, String msg) {
        int n = 0;
        for (String line : lines(tag))
            if (line.equals(msg))
                n++;
        return n;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static List<String> lines(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            lines.add(item.msg);
        return lines;
    }

    static String last(String tag, String prefix) {
        String found = null;
        for (String line : lines(tag))
            if (line.startsWith(prefix))
                found = line;
        return found;
    }
}
