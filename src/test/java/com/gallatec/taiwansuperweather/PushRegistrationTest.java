/*
 * Checks what happens when the push token changes and when registration fails. A new token sent to
 * MyFirebaseMessagingService.onNewToken makes a GET /register call carrying the token, os "2", the
 * device's ANDROID_ID and the subscribed channels. Those channels are read back from the saved
 * subscriptions in a fresh state. If registration returns an error during SplashActivity start-up,
 * an error dialog is shown and the app still moves on to the tutorial.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.gallatec.taiwansuperweather.app.Channel;
import com.gallatec.taiwansuperweather.fcm.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import weatherapi.StubApiServer;

/** A new push token is registered with the channels the user keeps (the first run's defaults: ChannelTest). */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    @Test
    public void newTokenIsRegisteredWithTheSavedChannels() throws Exception {
        StubApiServer server = TestSupport.host();
        Application app = RuntimeEnvironment.getApplication();
        AppState.reset();
        // Subscriptions are loaded, edited, saved, and then dropped from memory by AppState.reset,
        // so only the saved copy reaches the new token.
        Channel.loadSubscriptions(app);
        Channel.subscribe(30);
        Channel.unsubscribe(20);
        Channel.unsubscribe(100);
        Channel.unsubscribe(102);
        Channel.saveSubscriptions();
        AppState.reset(); // the token comes to a new process

        // Registration happens asynchronously, so the test polls the stub's registrations list.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        assertTrue(TestSupport.idleUntil(() -> server.registrations.size() == 1));
        Map<String, String> registration = server.registrations.get(0);
        assertTrue(server.requests.get(0).startsWith("GET /register?id="));
        assertEquals("token-1", registration.get("token"));
        assertEquals("2", registration.get("os"));
        // String.valueOf turns a null ANDROID_ID into "null", matching what the registration sends
        // in that case.
        assertEquals(String.valueOf(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID)), registration.get("id"));
        // The channels are compared as sets because their order in the comma list is not fixed.
        // The saved edits leave exactly 10 and 30.
        assertEquals(new HashSet<>(Arrays.asList("10", "30")), new HashSet<>(Arrays.asList(registration.get("channels").split(","))));
        assertTrue(Channel.isSubscribed(30));
        assertFalse(Channel.isSubscribed(20));
    }

    @Test
    public void failedRegistrationAtStartUpIsToldAndTheAppGoesOn() throws Exception {
        StubApiServer server = TestSupport.host();
        AppState.reset();
        TestSupport.grantLocation();
        // This makes the stub answer the register call with an error status, which the dialog
        // message starts with (500).
        server.failing.add("register");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Start-up still reaches TutorialActivity even though registration failed.
        assertEquals(TutorialActivity.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());
        assertTrue(TestSupport.message(TestSupport.dialog("錯誤")).startsWith("500"));
    }
}
