package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import weatherapi.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void firstStartChecksVersionAndOpensTutorial() throws Exception {
        StubApiServer server = TestSupport.host();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowActivity splash = Shadows.shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        Intent[] next = new Intent[1];
        assertTrue(TestSupport.idleUntil(() -> (next[0] = splash.getNextStartedActivity()) != null));
        assertEquals(TutorialActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(server.requests.contains("GET api.superweather.tw/version?os=android"));
    }
}
