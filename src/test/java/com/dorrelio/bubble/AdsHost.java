package com.dorrelio.bubble;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dorrelio.admanager.provider.EventListener;
import com.dorrelio.admanager.provider.ProviderManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the ad tests: MainActivity started online, ProviderManager's listener calls
 * recorded (as "method arg arg..."), the main looper run.
 */
class AdsHost {
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    ActivityController<MainActivity> controller;

    /** Serves the mediation sequence from the storage stand-in's folder dir. */
    static void serveSequence(File dir, String json) throws Exception {
        File f = new File(dir, "game-backend.example/mediation/android/com-dg-dorrelio-bubble-pop-quest-fairy-king.json");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("storage.dir", dir.getPath());
    }

    AdsHost start() {
        goOnline();
        return startOffline();
    }

    /** Without the (sticky) connectivity broadcast the device counts as offline. */
    AdsHost startOffline() {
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

    static void goOnline() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs the main looper for ms of looper time; the short sleeps let background work post back. */
    void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** ProviderManager's one-second guard between ad requests reads the wall clock. */
    static void waitForNextRequest() throws InterruptedException {
        Thread.sleep(1000);
    }

    void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            idle(100);
    }

    void waitForAds() throws InterruptedException {
        idleUntil(() -> MainActivity.isInterstitialAdReady() && MainActivity.isRewardedAdReady());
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
}
