/*
 * Walks SplashActivity's start-up through its checks. When the platform says a rationale is due, a
 * 要求權限 dialog comes before the system request for fine and coarse location, with request code 34.
 * Refusing either permission, cancelling the rationale, or an empty answer all count as refused;
 * start-up still queries version and moves on to the tutorial without location. PermissionHelper2
 * hands each answer to the callback for its request code once. With location switched off, request
 * code 18 offers to turn it on; cancelling that skips the permission request, and MainActivity's
 * murmur line then asks for location.
 */
package com.gallatec.taiwansuperweather;

import static com.gallatec.taiwansuperweather.TestSupport.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.permission.PermissionHelper2;
import weatherapi.StubApiServer;

/**
 * The start-up screen's Play services and location settings checks, then its location permission
 * request (a held permission: StartupTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionAndLocationCheckTest {
    /**
     * The order matters, because the requested permissions are compared element by element.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void rationaleComesFirstAndOneRefusalGoesOnWithoutLocation() throws Exception {
        StubApiServer server = TestSupport.host();
        AppState.reset();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog rationale = TestSupport.dialog("要求權限");
        assertEquals("必須允許定位權限，才能獲得目前位置的天氣資訊。\n\n我們不會儲存任何使用者隱私資料。", message(rationale));
        // No system request is made while the rationale dialog is up.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the request that the click posted run.
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(34, asked.requestCode);
        assertArrayEquals(LOCATION, asked.requestedPermissions);

        // one of the two refused counts as refused: the start-up goes on, without location
        int ok = PackageManager.PERMISSION_GRANTED, no = PackageManager.PERMISSION_DENIED;
        // The answer is delivered directly, with one grant and one denial.
        splash.onRequestPermissionsResult(34, LOCATION, new int[]{ok, no});
        assertEquals(TutorialActivity.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());
        // The version query still goes out on the refused path.
        assertTrue(server.requests.contains("GET /version?os=android"));
        assertFalse(TestSupport.runLocationService());
        // each answer is taken once
        assertFalse(PermissionHelper2.onRequestPermissionsResult(34, LOCATION, new int[]{ok, ok}));
    }

    @Test
    public void closingTheRationaleOrAnEmptyAnswerCountsAsRefused() throws Exception {
        StubApiServer server = TestSupport.host();
        AppState.reset();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // back or a tap outside the rationale: the start-up goes on, without location
        TestSupport.dialog("要求權限").cancel();
        assertEquals(TutorialActivity.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());
        assertTrue(server.requests.contains("GET /version?os=android"));

        // an interrupted request answers with no results at all
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        StringBuilder outcome = new StringBuilder();
        // A plain activity and request code 35 show the helper's own handling, apart from
        // SplashActivity.
        PermissionHelper2.requestPermissions(Robolectric.buildActivity(Activity.class).setup().get(), 35, new PermissionHelper2.PermissionCallback() {
            @Override
            public void onGranted() {
                outcome.append("granted");
            }

            @Override
            public void onDenied() {
                outcome.append("denied");
            }

            @Override
            public String getRationale() {
                return "";
            }
        }, LOCATION);
        // Empty arrays, as an interrupted request delivers, still match code 35; the helper
        // consumes them and calls onDenied.
        assertTrue(PermissionHelper2.onRequestPermissionsResult(35, new String[0], new int[0]));
        assertEquals("denied", outcome.toString());
    }

    @Test
    public void locationOffSkipsPermissionAndDashboardAsksToTurnItOn() throws Exception {
        StubApiServer server = TestSupport.host();
        AppState.reset();
        TestSupport.grantLocation();
        // Location is granted but switched off, so the settings check runs and no permission step
        // follows.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // the settings check offers to turn location on; the user says no
        assertTrue(TestSupport.idleUntil(() -> shadowOf(splash).getLastIntentSenderRequest() != null));
        assertEquals(18, shadowOf(splash).getLastIntentSenderRequest().requestCode);
        // The location source settings screen is started as well.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
        // Answering request 18 with RESULT_CANCELED stands for the user declining.
        splash.onActivityResult(18, Activity.RESULT_CANCELED, null);
        assertEquals(TutorialActivity.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());
        assertTrue(server.requests.contains("GET /version?os=android"));
        // With the permission already held, the location-off path makes no permission request.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        // the dashboard's current location asks to turn location on
        Intent here = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("county", "-1").putExtra("township", "-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, here).setup().get();
        assertTrue(TestSupport.runLocationService());
        // The prompt reaches the murmur line asynchronously, so the test waits for its exact text.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.text(main, R.id.murmur).equals("請開啟定位服務。點我設定")));
    }
}
