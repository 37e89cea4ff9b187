package com.dorrelio.bubble;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program on the host: MainActivity under Robolectric, with the engine stand-in
 * printing its calls. Exits 0 when the run went through, 1 otherwise.
 */
public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.logging", "stdout");
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon, so the JVM is ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() throws InterruptedException {
            // The network is up.
            GameHost.goOnline();
            ActivityController<MainActivity> controller = GameHost.launch();
            // 5 s of looper time in 100 ms steps; the short sleeps let background work post back.
            for (int i = 0; i < 50; i++) {
                GameHost.idle(100);
                Thread.sleep(10);
            }
            controller.pause().stop().destroy();
        }
    }
}
