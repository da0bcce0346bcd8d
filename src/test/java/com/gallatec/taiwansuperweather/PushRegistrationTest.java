package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.gallatec.taiwansuperweather.app.Channel;
import com.gallatec.taiwansuperweather.fcm.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import weatherapi.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private StubApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.host();
        app = RuntimeEnvironment.getApplication();
        StaticFields.clear(Channel.class, "subscribedIds");
    }

    private Map<String, String> registerToken(String token) {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
        assertTrue(TestSupport.idleUntil(() -> server.registrations.size() == 1));
        return server.registrations.get(0);
    }

    @Test
    public void newTokenIsRegisteredWithTheDefaultChannels() {
        Map<String, String> registration = registerToken("token-1");
        assertEquals("token-1", registration.get("token"));
        assertEquals("2", registration.get("os"));
        assertEquals(String.valueOf(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID)), registration.get("id"));
        assertEquals(new HashSet<>(Arrays.asList("10", "20", "100", "102")), new HashSet<>(Arrays.asList(registration.get("channels").split(","))));
        assertTrue(server.requests.get(0).startsWith("GET push.example/register?id="));
    }

    @Test
    public void savedSubscriptionsAreRegisteredAfterARestart() throws Exception {
        Channel.loadSubscriptions(app);
        Channel.subscribe(30);
        Channel.unsubscribe(20);
        Channel.unsubscribe(100);
        Channel.unsubscribe(102);
        Channel.saveSubscriptions();
        StaticFields.clear(Channel.class, "subscribedIds");

        Map<String, String> registration = registerToken("token-2");
        assertEquals(new HashSet<>(Arrays.asList("10", "30")), new HashSet<>(Arrays.asList(registration.get("channels").split(","))));
        assertTrue(Channel.isSubscribed(30));
        assertTrue(!Channel.isSubscribed(20));
    }
}
