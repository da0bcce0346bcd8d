package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.LocalLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import weatherapi.StubApiServer;

/** Launching the app: SplashActivity's checks, its dialogs and where it routes. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private StubApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.host();
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        GlobalVariable.locationStatus = 0;
    }

    private SplashActivity launch(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** The next screen started (the system's permission request is not one). */
    private static Intent next(SplashActivity splash) {
        ShadowActivity shadow = Shadows.shadowOf(splash);
        Intent[] next = new Intent[1];
        assertTrue("no next screen", TestSupport.idleUntil(() -> (next[0] = shadow.getNextStartedActivity()) != null
                && next[0].getComponent() != null));
        return next[0];
    }

    private static boolean startedService(Class<?> service) {
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName())) return true;
        }
        return false;
    }

    /** The showing dialog with this title (other dialogs may show on the same looper). */
    private static AlertDialog dialog(String title) {
        AlertDialog[] found = new AlertDialog[1];
        assertTrue("no dialog " + title, TestSupport.idleUntil(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
                if (d.isShowing() && t != null && title.equals(t.getText().toString())) found[0] = (AlertDialog) d;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    private static void click(AlertDialog dialog, int which, String text) {
        assertEquals(text, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
    }

    @Test
    public void firstStartChecksVersionAndOpensTutorial() throws Exception {
        Shadows.shadowOf(app).grantPermissions(LOCATION, COARSE, Manifest.permission.READ_PHONE_STATE);
        // no saved config yet: the tutorial, whatever the preference says
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_tutorial_version", 1).commit();
        Intent next = next(launch(null));
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.requests.contains("GET api.superweather.tw/version?os=android"));
        // location permission held: the location service runs
        assertEquals(1, GlobalVariable.locationStatus);
        assertTrue(startedService(LocalLocationService.class));
    }

    @Test
    public void deniedLocationStillChecksVersionAndGoesOn() throws Exception {
        SplashActivity splash = launch(null);
        assertTrue(TestSupport.idleUntil(() -> Shadows.shadowOf(splash).getLastRequestedPermission() != null));
        assertEquals(34, Shadows.shadowOf(splash).getLastRequestedPermission().requestCode);
        splash.onRequestPermissionsResult(34, new String[]{LOCATION, COARSE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(TutorialActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(server.requests.contains("GET api.superweather.tw/version?os=android"));
        assertFalse(startedService(LocalLocationService.class));
    }

    @Test
    public void routesByConfigTutorialAndExtras() throws Exception {
        Shadows.shadowOf(app).grantPermissions(LOCATION, COARSE);
        AppState.places("臺北市", "松山區");
        // config saved but tutorial not finished
        assertEquals(TutorialActivity.class.getName(), next(launch(null)).getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_tutorial_version", 1).commit();
        assertEquals(MainActivity.class.getName(), next(launch(null)).getComponent().getClassName());
        // a tapped alert notification, extras forwarded
        Intent alert = next(launch(new Intent().putExtra("serial", "1001").putExtra("date", "2026-12-15")));
        assertEquals(AlertFromNotifyActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("1001", alert.getStringExtra("serial"));
        Intent article = next(launch(new Intent().putExtra("articleId", 501L)));
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(501L, article.getLongExtra("articleId", 0));
    }

    @Test
    public void newerVersionAsksForUpdateAndStops() throws Exception {
        Shadows.shadowOf(app).grantPermissions(LOCATION, COARSE);
        server.replies.put("version", "{\"version\":47}");
        SplashActivity splash = launch(null);
        AlertDialog dialog = dialog("發現新版本");
        click(dialog, DialogInterface.BUTTON_NEUTRAL, "更新");
        Intent[] market = new Intent[1];
        assertTrue(TestSupport.idleUntil(() -> (market[0] = Shadows.shadowOf(splash).getNextStartedActivity()) != null));
        assertEquals("market://details?id=com.gallatec.taiwansuperweather", market[0].getDataString());
        long end = System.currentTimeMillis() + 2000;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void versionErrorOffersContinueCloseRetry() throws Exception {
        Shadows.shadowOf(app).grantPermissions(LOCATION, COARSE);
        server.failing.add("version");
        SplashActivity splash = launch(null);
        AlertDialog dialog = dialog("網路連線錯誤");
        // retry asks again; the reply is now not JSON, which shows the same dialog
        server.failing.clear();
        server.replies.put("version", "<html>busy</html>");
        click(dialog, DialogInterface.BUTTON_NEUTRAL, "重試");
        assertTrue(TestSupport.idleUntil(() -> server.requests.stream().filter(r -> r.contains("/version")).count() == 2));
        click(dialog("網路連線錯誤"), DialogInterface.BUTTON_POSITIVE, "繼續");
        assertEquals(TutorialActivity.class.getName(), next(splash).getComponent().getClassName());
        // 關閉 ends the start-up
        SplashActivity second = launch(null);
        click(dialog("網路連線錯誤"), DialogInterface.BUTTON_NEGATIVE, "關閉");
        assertTrue(TestSupport.idleUntil(second::isFinishing));
    }

    /** The device keeps the flag in Settings.Global and forwards Settings.System reads of it there; Robolectric does not. */
    private void airplaneMode(int on) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
    }

    @Test
    public void airplaneModeAsksThenStartsWithoutNetwork() throws Exception {
        Shadows.shadowOf(app).grantPermissions(LOCATION, COARSE);
        airplaneMode(1);
        SplashActivity splash = launch(null);
        AlertDialog dialog = dialog("飛航模式中");
        assertEquals("重試", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("關閉", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE, "繼續");
        assertEquals(TutorialActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(server.requests.isEmpty());
        // 重試 after airplane mode is turned off takes the normal path
        SplashActivity second = launch(null);
        AlertDialog again = dialog("飛航模式中");
        airplaneMode(0);
        again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(TutorialActivity.class.getName(), next(second).getComponent().getClassName());
        assertTrue(server.requests.contains("GET api.superweather.tw/version?os=android"));
    }
}
