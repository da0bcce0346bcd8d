package com.gallatec.taiwansuperweather;

import android.os.SystemClock;

import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.images.BitmapLoader;
import playservices.PlayServices;
import weatherapi.StubApiServer;

/** The host's side of a test: the stub API server, Firebase start-up, and waiting for async work. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts the stub API server and does what the Android runtime does before the app runs but
     * Robolectric skips: FirebaseInitProvider's initialisation.
     */
    public static StubApiServer host() throws Exception {
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
        PlayServices.location = null;
        // A new process starts with its own image loader; Robolectric keeps the last test's.
        GlobalVariable.bitmapLoader = new BitmapLoader(RuntimeEnvironment.getApplication(), "TSW");
        return StubApiServer.start();
    }

    /**
     * Runs the main looper, its clock moving with real time, while background work (HTTP, image
     * loads) goes on, until the condition holds; false after 30 s.
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Runs the main looper as a device would for half a second: animations run their course. */
    public static void idle() {
        for (int i = 0; i < 50; i++) step();
    }

    /**
     * Runs the main looper's messages due in the next 10 ms, one at a time, then moves its clock on.
     * A message that posts itself again without delay (a scroll animation) cannot stop the clock,
     * as it cannot on a device.
     */
    private static void step() {
        ShadowLooper main = ShadowLooper.shadowMainLooper();
        long target = SystemClock.uptimeMillis() + 10;
        for (int i = 0; i < 1000; i++) {
            Duration next = main.getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() > target) break;
            main.runOneTask();
        }
        if (SystemClock.uptimeMillis() < target) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(target - SystemClock.uptimeMillis()));
        }
    }
}
