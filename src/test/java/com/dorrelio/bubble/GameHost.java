package com.dorrelio.bubble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dorrelio.admanager.provider.EventListener;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.hoststubs.ShadowGrumpyNative;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests: MainActivity launched (in a time zone, online through the sticky connectivity
 * broadcast), the main looper run while background work posts back, what the stand-ins logged and the engine
 * heard, a mediation sequence served from the storage stand-in, and ProviderManager's listener calls recorded.
 */
public class GameHost {
    static final String OUTSIDE_EEA = "America/New_York";
    static final String INSIDE_EEA = "Europe/Berlin";
    static final String SEQUENCE = "game-backend.example/mediation/android/com-dg-dorrelio-bubble-pop-quest-fairy-king.json";

    /** ProviderManager's listener calls since start(), as "method arg arg...". */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    ActivityController<MainActivity> controller;

    public static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static ActivityController<MainActivity> launch(String timeZone, boolean online) {
        TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
        if (online)
            goOnline();
        return launch();
    }

    /** A device keeps the connectivity state as a sticky broadcast; without it the device counts as offline. */
    static void goOnline() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    GameHost start() {
        goOnline();
        return startOffline();
    }

    GameHost startOffline() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        final EventListener app = ProviderManager.getInstance().getEventListener();
        ProviderManager.getInstance().setEventListener((EventListener) Proxy.newProxyInstance(
                EventListener.class.getClassLoader(), new Class<?>[] {EventListener.class}, (proxy, method, args) -> {
                    StringBuilder s = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args)
                        s.append(' ').append(arg);
                    events.add(s.toString());
                    return method.invoke(app, args);
                }));
        controller.start().postCreate(null).resume().visible();
        return this;
    }

    /** The recorded listener calls, in order, that start with one of the prefixes. */
    List<String> events(String... prefixes) {
        List<String> list = new ArrayList<>();
        synchronized (events) {
            for (String e : events)
                for (String prefix : prefixes)
                    if (e.startsWith(prefix))
                        list.add(e);
        }
        return list;
    }

    static void idle() {
        idle(200);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper for ms of looper time in 100 ms steps; the short sleeps let background work post back. */
    static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            idle(100);
            Thread.sleep(5);
        }
    }

    /** Runs the main looper in 50 ms steps, letting background work post back, until the condition holds (10 s at most). */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue(what, idleUntil(condition));
    }

    /** Runs the main looper until the line is logged (times times). */
    static void await(String tag, String msg) throws InterruptedException {
        await(tag, msg, 1);
    }

    static void await(String tag, String msg, int times) throws InterruptedException {
        until(tag + ": " + msg + " x" + times, () -> Collections.frequency(lines(tag), msg) >= times);
    }

    static void waitForAds() throws InterruptedException {
        idleUntil(() -> MainActivity.isInterstitialAdReady() && MainActivity.isRewardedAdReady());
    }

    /** ProviderManager's one-second guard between ad requests reads the wall clock. */
    static void waitForNextRequest() throws InterruptedException {
        Thread.sleep(1000);
    }

    static List<String> lines(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            lines.add(item.msg);
        return lines;
    }

    static boolean logged(String tag, String msg) {
        return lines(tag).contains(msg);
    }

    /** The last line of the tag that starts with prefix, or null. */
    static String last(String tag, String prefix) {
        String found = null;
        for (String line : lines(tag))
            if (line.startsWith(prefix))
                found = line;
        return found;
    }

    static boolean heard(String event) {
        return ShadowGrumpyNative.calls().contains("NativeOnUserEvent " + event);
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** A temporary folder for the storage stand-in; storage.dir is cleared afterwards. */
    static class Storage extends TemporaryFolder {
        /** Points the storage stand-in at the folder. */
        void use() {
            System.setProperty("storage.dir", getRoot().getPath());
        }

        /** Serves the mediation sequence from the folder. */
        void serveSequence(String json) throws IOException {
            File f = new File(getRoot(), SEQUENCE);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
            use();
        }

        @Override
        protected void after() {
            System.clearProperty("storage.dir");
            super.after();
        }
    }
}
