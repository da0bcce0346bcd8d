package com.gallatec.taiwansuperweather;

import static com.gallatec.taiwansuperweather.TestSupport.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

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
        assertNull(shadowOf(splash).getLastRequestedPermission());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(34, asked.requestCode);
        assertArrayEquals(LOCATION, asked.requestedPermissions);

        // one of the two refused counts as refused: the start-up goes on, without location
        int ok = PackageManager.PERMISSION_GRANTED, no = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(34, LOCATION, new int[]{ok, no});
        assertEquals(TutorialActivity.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());
        assertTrue(server.requests.contains("GET api.superweather.tw/version?os=android"));
        assertFalse(TestSupport.runLocationService());
        // each answer is taken once
        assertFalse(PermissionHelper2.onRequestPermissionsResult(34, LOCATION, new int[]{ok, ok}));
    }
}
