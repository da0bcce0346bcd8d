/*
 * Helpers that stand in for what the device and the Android runtime do around the app under
 * Robolectric. host prepares Firebase, a new image loader and the stub server. step runs the
 * paused main looper through a 10 ms slice of virtual time; idle and idleUntil repeat it,
 * idleUntil with real sleeps in between so background threads can finish. nextStarted, dialog,
 * getJson and follow all build their waits on these. Everything shares Robolectric's per-test
 * application and main looper.
 */
package com.gallatec.taiwansuperweather;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.LocalLocationService;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.http.ApiRequest;
import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.ResponseCallback;
import app.images.BitmapLoader;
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
        // The guard keeps a repeated call for the same application from initialising the default
        // app twice, which FirebaseApp rejects.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
        // A new process starts with its own image loader; Robolectric keeps the last test's.
        GlobalVariable.bitmapLoader = new BitmapLoader(RuntimeEnvironment.getApplication(), "TSW");
        return StubApiServer.start();
    }

    /**
     * Runs the main looper, its clock moving with real time, while background work (HTTP, image
     * loads) goes on, until the condition holds; false after 30 s.
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        // The deadline is in wall time, not looper time, because step moves the looper clock
        // itself.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            step();
            // The condition is checked after each step, so even one already true costs a 10 ms
            // slice.
            if (condition.getAsBoolean()) return true;
            try {
                // The sleep gives HTTP and image threads real time to finish; looper time alone
                // does not move them.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and false makes the caller treat it like a
                // timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Runs the main looper as a device would for half a second: animations run their course. */
    public static void idle() {
        // 50 slices of 10 ms make 500 ms of looper time.
        for (int i = 0; i < 50; i++) step();
    }

    /**
     * Runs the main looper's messages due in the next 10 ms, one at a time, then moves its clock on.
     * A message that posts itself again without delay (a scroll animation) cannot stop the clock,
     * as it cannot on a device.
     */
    private static void step() {
        ShadowLooper main = ShadowLooper.shadowMainLooper();
        // For example, with uptime at 1000 the target is 1010, and only tasks due by 1010 run in
        // this slice.
        long target = SystemClock.uptimeMillis() + 10;
        // The cap of 1000 tasks bounds a slice when messages keep reposting themselves as already
        // due.
        for (int i = 0; i < 1000; i++) {
            Duration next = main.getNextScheduledTaskTime();
            // A zero time means nothing is queued; a task due after the target waits for a later
            // slice.
            if (next.isZero() || next.toMillis() > target) break;
            main.runOneTask();
        }
        // Running tasks may already have moved the clock to the target, so the clock only ever
        // moves forward here.
        if (SystemClock.uptimeMillis() < target) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(target - SystemClock.uptimeMillis()));
        }
    }

    /** The JSON object the stub server answers to a GET of the API path, through the app's HTTP layer. */
    public static JSONObject getJson(String path) {
        // A one-element array lets the callback hand its result out, since a lambda can only
        // capture effectively final locals.
        JSONObject[] json = new JSONObject[1];
        // Init runs on every call, so getJson works without the app having set up its HTTP layer
        // first.
        ApiRequest.init(RuntimeEnvironment.getApplication(), "https://api.forecast.example/");
        ApiRequest.get(path).send(new ResponseCallback() {
            @Override
            public void onSuccess(HttpRequest request, HttpResult result) {
                json[0] = result.getJsonObject();
            }

            @Override
            public void onFailure(HttpRequest request, int errorCode, String errorMessage, HttpResult result) {
            }
        });
        if (!idleUntil(() -> json[0] != null)) throw new AssertionError("no JSON for " + path);
        return json[0];
    }

    /** Grants the location permission the app asks for, as a user would. */
    public static void grantLocation() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Runs the location service the app asked for, as the device would; false when none was started. */
    public static boolean runLocationService() {
        boolean started = false;
        // Drains every queued service start; starts of other services are discarded.
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (LocalLocationService.class.getName().equals(i.getComponent().getClassName())) {
                // The service is created, then given one start command with flags 0 and start id
                // 1.
                Robolectric.buildService(LocalLocationService.class, i).create().startCommand(0, 1);
                started = true;
            }
        }
        return started;
    }

    /**
     * Android's part while the app goes on by itself: runs the main looper, starts each screen the
     * app starts and the location service it asks for, until it stays on one screen for 3 s.
     */
    public static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> screen)
            throws ClassNotFoundException {
        // quiet resets whenever a new screen starts, so the loop ends after 3 s with no new
        // screen; each pass runs 500 ms of looper time.
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 3000; ) {
            idle();
            runLocationService();
            Intent next = Shadows.shadowOf(screen.get()).getNextStartedActivity();
            // Intents without a component, such as links, leave the current screen in place.
            if (next != null && next.getComponent() != null) {
                // The started class is resolved by name and fully set up with the very intent the
                // app sent.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup();
                quiet = System.currentTimeMillis();
            }
        }
        return screen;
    }

    /** Launches the app from the launcher, as a user does, and follows it until it settles. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return follow(Robolectric.buildActivity(SplashActivity.class, launcher).setup());
    }

    /** The next screen or link the activity starts, waited for (a permission request is not one). */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the last polled intent; a permission request
        // is consumed and polling goes on.
        if (!idleUntil(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction()))) {
            throw new AssertionError("nothing started");
        }
        return next[0];
    }

    /** The showing dialog with this title, waited for (other dialogs may show on the same looper). */
    public static AlertDialog dialog(String title) {
        AlertDialog[] found = new AlertDialog[1];
        boolean shown = idleUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Dialogs without an AppCompat alert title are passed over, so the cast below only
                // meets matching ones.
                TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
                // If several showing dialogs match, the last in the shown list wins.
                if (d.isShowing() && t != null && title.equals(t.getText().toString())) found[0] = (AlertDialog) d;
            }
            return found[0] != null;
        });
        if (!shown) throw new AssertionError("no dialog " + title);
        return found[0];
    }

    public static String message(Dialog dialog) {
        // The dialog must have a message view; without one, getText is called on null.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static String text(View root, int id) {
        // The id must name a TextView inside root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
