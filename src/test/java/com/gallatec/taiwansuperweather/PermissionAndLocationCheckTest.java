package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.location.LocationChecker;
import app.permission.PermissionHelper2;

import playservices.PlayServices;

/** Asking for permissions and checking the device's location settings, as the start-up screen does. */
@RunWith(RobolectricTestRunner.class)
public class PermissionAndLocationCheckTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final List<String> answers = new ArrayList<>();

    private PermissionHelper2.PermissionCallback callback(final String name) {
        return new PermissionHelper2.PermissionCallback() {
            public void onGranted() { answers.add(name + " granted"); }
            public void onDenied() { answers.add(name + " denied"); }
            public String getRationale() { return "需要定位權限"; }
        };
    }

    @Test
    public void eachAnswerGoesOnceToTheRequestsCallback() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PermissionHelper2.requestPermissions(activity, 34, callback("location"), LOCATION);
        PermissionHelper2.requestPermissions(activity, 33, callback("fine"), Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(33, asked.requestCode);
        assertTrue(answers.isEmpty());

        int ok = PackageManager.PERMISSION_GRANTED, no = PackageManager.PERMISSION_DENIED;
        assertTrue(PermissionHelper2.onRequestPermissionsResult(34, LOCATION, new int[]{ok, no}));
        assertTrue(PermissionHelper2.onRequestPermissionsResult(33, asked.requestedPermissions, new int[]{ok}));
        assertFalse(PermissionHelper2.onRequestPermissionsResult(33, asked.requestedPermissions, new int[]{ok}));
        assertFalse(PermissionHelper2.onRequestPermissionsResult(99, LOCATION, new int[]{ok, ok}));
        assertEquals("[location denied, fine granted]", answers.toString());

        // Phone state alone, or permissions already held, are granted without asking.
        PermissionHelper2.requestPermissions(activity, 35, callback("phone"), Manifest.permission.READ_PHONE_STATE);
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        PermissionHelper2.requestPermissions(activity, 36, callback("held"), LOCATION);
        assertEquals("[location denied, fine granted, phone granted, held granted]", answers.toString());
        assertEquals(33, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void rationaleIsExplainedBeforeAsking() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        PermissionHelper2.requestPermissions(activity, 34, callback("location"), LOCATION);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("需要定位權限", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(PermissionHelper2.onRequestPermissionsResult(34, LOCATION, new int[]{0, 0}));
        assertEquals("[location granted]", answers.toString());
    }

    @Test
    public void locationSettingsReportTheirStateThenSuccess() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<String> said = new ArrayList<>();
        LocationChecker.checkPlayServices(activity, 17, ok -> said.add("play " + ok));
        LocationChecker.checkLocationSettings(activity, 18, new LocationChecker.LocationCallback2() {
            public void onResult(boolean isOK, String msg) { said.add(isOK + " " + msg); }
            public void onStatus(String msg, String detail) { said.add(msg + " " + detail); }
            public void onFailure(String msg, Throwable e) { said.add("failure " + msg); }
        });
        assertTrue(TestSupport.idleUntil(() -> said.size() == 3));
        assertEquals("[play true, setting GPS(OK):true, network(OK):true, true 成功]", said.toString());
        assertFalse(LocationChecker.onActivityResult(18, Activity.RESULT_OK, null));
    }
}
