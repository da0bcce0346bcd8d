/*
 * Starts LocalLocationService under Robolectric, with the PlayServices host as its location
 * source, and checks how one locating window ends. It can end with a fix stored in
 * GlobalVariable.currentLocationData and passed to listeners, with an expired request, or with a
 * missing permission or location turned off. The tests wait on GlobalVariable.locationStatus,
 * which shows 1 while locating, 0 after the window ends, and 4 or 2 for the permission and
 * settings failures.
 */
package com.gallatec.taiwansuperweather.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.gallatec.taiwansuperweather.AppState;
import com.gallatec.taiwansuperweather.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import playservices.PlayServices;

/** The location service: one locating window whose fix goes to GlobalVariable and the waiting listeners. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private Application app;
    private final List<Location> delivered = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.host();
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        // Every fix handed to listeners lands in delivered, a fresh list for each test.
        LocalLocationService.addListener(delivered::add);
    }

    @Test
    public void fixIsStoredAndHandedOnceToWaitingListeners() {
        TestSupport.grantLocation();
        // Gives the device's LocationManager a GPS fix, which the host's fused client then
        // reports.
        PlayServices.locate(22.59, 120.31);
        // startCommand(0, 1): no flags, start id 1.
        ServiceController<LocalLocationService> service = Robolectric.buildService(LocalLocationService.class).create().startCommand(0, 1);
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("定位中", foreground.extras.getString(Notification.EXTRA_TEXT));

        // The fix comes through a main-looper post, so the test idles until the fetch time is set.
        assertTrue(TestSupport.idleUntil(() -> GlobalVariable.currentLocationData.fetchTime != null));
        assertEquals(22.59, GlobalVariable.currentLocationData.location.getLatitude(), 1e-9);
        // Exactly one delivery, carrying the same fix.
        assertEquals(1, delivered.size());
        assertEquals(120.31, delivered.get(0).getLongitude(), 1e-9);
        assertEquals(1, GlobalVariable.locationStatus);

        // Destroying the service ends the window and sets the status back to 0.
        service.destroy();
        assertEquals(0, GlobalVariable.locationStatus);
    }

    @Test
    public void withoutAFixTheWindowEndsWhenTheRequestExpires() {
        TestSupport.grantLocation();
        // There is no locate call here, so the host posts no fix and only the deadline can end the
        // window.
        LocalLocationService service = Robolectric.buildService(LocalLocationService.class).create().startCommand(0, 1).get();
        assertTrue(TestSupport.idleUntil(() -> GlobalVariable.locationStatus == 1));
        // 40 s on: the 30 s deadline has passed (the app reads the host's clock) and the request expires.
        ReflectionHelpers.setField(service, "locatingDeadline", System.currentTimeMillis());
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertEquals(0, GlobalVariable.locationStatus);
        // The service stopped itself once the request expired.
        assertEquals(LocalLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutPermissionOrWithLocationOffItSaysWhyAndStops() {
        // The permission is not yet granted, so the status is 4.
        saysAndStops(4, "請允許定位權限，以獲得最新的天氣資訊");
        // With the permission but the device's location off, the settings check fails.
        TestSupport.grantLocation();
        // With location off, the host's settings client fails with a resolvable exception.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        saysAndStops(2, "請開啟定位服務，以獲得最新的天氣資訊");
        assertTrue(delivered.isEmpty());
    }

    /**
     * Starts a fresh service and waits for status, then checks the last OnResult broadcast: its
     * message, and that it is limited to this app's package. If none was sent, told stays null and
     * reading its extra throws, failing the test.
     */
    private void saysAndStops(int status, String message) {
        Robolectric.buildService(LocalLocationService.class).create().startCommand(0, 1);
        assertTrue(TestSupport.idleUntil(() -> GlobalVariable.locationStatus == status));
        Intent told = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts accumulate over the test, so keeping the last match makes the second call
            // check its own broadcast.
            if ("taiwansuperweather.LocalLocationService.intent.action.OnResult".equals(i.getAction())) told = i;
        }
        assertEquals(message, told.getStringExtra("extra_message"));
        assertEquals(app.getPackageName(), told.getPackage());
        // getNextStoppedService hands out each recorded stop once, so the second call reads the
        // second service's stop.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(LocalLocationService.class.getName(), stopped.getComponent().getClassName());
    }
}
