/*
 * Each test drives SplashActivity under Robolectric against the stub API server. It first sets
 * permissions, preferences, saved places, airplane mode or server replies, then checks which
 * screen or store link is started, which dialogs show and what reached the server. setUp gives
 * every test a fresh server handle and reset app state. TestSupport's dialog and nextStarted wait
 * on the main looper for results that arrive asynchronously.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.gallatec.taiwansuperweather.TestSupport.dialog;
import static com.gallatec.taiwansuperweather.TestSupport.nextStarted;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.gallatec.taiwansuperweather.app.GlobalVariable;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import weatherapi.StubApiServer;

/** Launching the app: SplashActivity's checks, its dialogs and where it routes. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * The stub server's requests, registrations, replies and failing collections are read, and in
     * places changed, by the tests.
     */
    private StubApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.host();
        // Reset comes after the server starts and before any activity is built, so each launch
        // sees only what its own test sets up.
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so whatever SplashActivity does in
     * those callbacks has already happened; a null intent launches with none.
     */
    private SplashActivity launch(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /**
     * The label is asserted before the click, so a button wired to the wrong action fails on its
     * text rather than on the screen it leads to.
     */
    private static void click(AlertDialog dialog, int which, String text) {
        assertEquals(text, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
    }

    @Test
    public void firstStartChecksVersionAndOpensTutorial() throws Exception {
        TestSupport.grantLocation();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // no saved config yet: the tutorial, whatever the preference says
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_tutorial_version", 1).commit();
        // nextStarted passes over a permission-request intent and waits up to 30 s for the real
        // next screen.
        Intent next = nextStarted(launch(null));
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.requests.contains("GET /version?os=android"));
        // version 46, this build's own: no update asked; push registered with the first run's channels
        assertEquals(1, server.registrations.size());
        assertEquals("token-1", server.registrations.get(0).get("token"));
        // Channels are compared as sets, so the order in which the app joins them does not matter.
        assertEquals(new HashSet<>(Arrays.asList("10", "20", "100", "102")),
                new HashSet<>(Arrays.asList(server.registrations.get(0).get("channels").split(","))));
        // location permission held: the location service runs
        assertEquals(1, GlobalVariable.locationStatus);
        // True only when a LocalLocationService start was queued; the service is then run once.
        assertTrue(TestSupport.runLocationService());
        // the app's start made the notification channels
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel("twSuperWeather_service").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("twSuperWeather_daily").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("twSuperWeather_notify").getImportance());
    }

    @Test
    public void routesByConfigTutorialAndExtras() throws Exception {
        TestSupport.grantLocation();
        AppState.places("臺北市", "松山區");
        // config saved but tutorial not finished
        assertEquals(TutorialActivity.class.getName(), nextStarted(launch(null)).getComponent().getClassName());
        // Once tutorial version 1 is stored, the same saved place routes the next launch to
        // MainActivity instead.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_tutorial_version", 1).commit();
        assertEquals(MainActivity.class.getName(), nextStarted(launch(null)).getComponent().getClassName());
        // a tapped article notification, extras forwarded (an alert's tap: AlertTest)
        Intent article = nextStarted(launch(new Intent().putExtra("articleId", 501L)));
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(501L, article.getLongExtra("articleId", 0));
    }

    @Test
    public void newerVersionAsksForUpdateAndStops() throws Exception {
        TestSupport.grantLocation();
        // 47 is one above the build's 46, so the update dialog is shown.
        server.replies.put("version", "{\"version\":47}");
        SplashActivity splash = launch(null);
        AlertDialog dialog = dialog("發現新版本");
        click(dialog, DialogInterface.BUTTON_NEUTRAL, "更新");
        assertEquals("market://details?id=com.gallatec.taiwansuperweather", nextStarted(splash).getDataString());
        // Two seconds of real time with the looper running show that the splash neither starts
        // anything more nor closes after the store link.
        long end = System.currentTimeMillis() + 2000;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void versionErrorOffersContinueCloseRetry() throws Exception {
        TestSupport.grantLocation();
        // Every version request now fails, so the error dialog shows on launch.
        server.failing.add("version");
        SplashActivity splash = launch(null);
        AlertDialog dialog = dialog("網路連線錯誤");
        // retry asks again; the reply is now not JSON, which shows the same dialog
        server.failing.clear();
        server.replies.put("version", "<html>busy</html>");
        click(dialog, DialogInterface.BUTTON_NEUTRAL, "重試");
        // A second version request proves that 重試 sent a new request rather than just showing the
        // dialog again.
        assertTrue(TestSupport.idleUntil(() -> server.requests.stream().filter(r -> r.contains("/version")).count() == 2));
        // The dialog is looked up again because the retry's bad reply shows it anew.
        click(dialog("網路連線錯誤"), DialogInterface.BUTTON_POSITIVE, "繼續");
        assertEquals(TutorialActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // 關閉 ends the start-up
        SplashActivity second = launch(null);
        click(dialog("網路連線錯誤"), DialogInterface.BUTTON_NEGATIVE, "關閉");
        // Finishing is waited for, since it can come after the click's own message is handled.
        assertTrue(TestSupport.idleUntil(second::isFinishing));
    }

    /** The device keeps the flag in Settings.Global and forwards Settings.System reads of it there; Robolectric does not. */
    private void airplaneMode(int on) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
        // The System table gets the same key name as the Global one, so reads through either table
        // see the value.
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
    }

    @Test
    public void airplaneModeAsksThenStartsWithoutNetwork() throws Exception {
        TestSupport.grantLocation();
        // With airplane mode on, the splash asks before any network use.
        airplaneMode(1);
        SplashActivity splash = launch(null);
        AlertDialog dialog = dialog("飛航模式中");
        assertEquals("重試", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("關閉", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE, "繼續");
        assertEquals(TutorialActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // No request at all shows that 繼續 here skips the version check.
        assertTrue(server.requests.isEmpty());
        // 重試 after airplane mode is turned off takes the normal path
        SplashActivity second = launch(null);
        AlertDialog again = dialog("飛航模式中");
        airplaneMode(0);
        // Clicked directly because the labels were already asserted on the first dialog.
        again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(TutorialActivity.class.getName(), nextStarted(second).getComponent().getClassName());
        assertTrue(server.requests.contains("GET /version?os=android"));
        // airplane mode turned on while the version check failed: 繼續 still starts the app
        server.failing.add("version");
        SplashActivity third = launch(null);
        AlertDialog error = dialog("網路連線錯誤");
        airplaneMode(1);
        click(error, DialogInterface.BUTTON_POSITIVE, "繼續");
        assertEquals(TutorialActivity.class.getName(), nextStarted(third).getComponent().getClassName());
    }
}
