/*
 * Feeds data-only push messages straight to MyFirebaseMessagingService.onMessageReceived and
 * inspects what the shadow NotificationManager holds. The first test checks routing by keys:
 * alert_type chooses the layout and the extras of the tap intent, and serial chooses the
 * notification id. Missing keys and bad keys fall back to defaults. The second test checks that a
 * push naming an alert channel fetches alerts for the saved alert place from the stub server,
 * posts only unread alerts, and keeps the read marks in a cache file that survives a restart.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.gallatec.taiwansuperweather.app.Alert;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.WidgetSettings;
import com.gallatec.taiwansuperweather.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import weatherapi.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private StubApiServer server;
    private Application app;
    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // The stub host is obtained before AppState.reset, so the service created next talks to
        // that server.
        server = TestSupport.host();
        app = RuntimeEnvironment.getApplication();
        AppState.reset();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * The arguments alternate key and value. An odd count would fail on the missing value at i +
     * 1.
     */
    private void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(message.build());
    }

    /** What tapping the notification opens. */
    private Intent tap(Notification notification) {
        // Reads the Intent wrapped by the notification's content PendingIntent, as Robolectric
        // recorded it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushesAreRoutedByTheirKeys() {
        // alert_type 1 is an article: the title becomes the app name, the text becomes the push
        // title followed by the text in 《》, and the serial is both the notification id and the
        // articleId extra.
        push("serial", "501", "alert_type", "1", "title", "氣象小編", "text", "週末冷氣團南下");
        Notification article = notifications.getNotification(501);
        assertEquals(app.getString(R.string.app_name), article.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("氣象小編《週末冷氣團南下》", article.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SplashActivity.class.getName(), tap(article).getComponent().getClassName());
        assertEquals(501L, tap(article).getLongExtra("articleId", 0));

        // serial 0xC00003E9: an alert is posted under the low 30 bits
        push("serial", "3221226473", "alert_type", "0", "title", "大雨特報", "text", "山區有大雨", "date", "2026-12-14");
        Notification alert = notifications.getNotification(0x3E9);
        assertEquals("大雨特報", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3221226473L, tap(alert).getLongExtra("serial", 0));
        assertEquals("2026-12-14", tap(alert).getStringExtra("date"));

        // The icon key is resolved as a drawable resource name, and the colour string is parsed
        // into ARGB 0xffff0000.
        push("serial", "7", "alert_type", "2", "title", "公告", "text", "系統維護", "icon", "@drawable/ic_weather_big4", "color", "#ff0000");
        Notification notice = notifications.getNotification(7);
        assertEquals("系統維護", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_weather_big4, notice.getSmallIcon().getResId());
        assertEquals(0xffff0000, notice.color);
        assertEquals(SplashActivity.class.getName(), tap(notice).getComponent().getClassName());

        // a serial without alert_type: the default notification under the serial
        push("serial", "8", "title", "公告", "text", "新功能上線");
        assertEquals("新功能上線", notifications.getNotification(8).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With no serial the id is -1, and the missing text becomes 無內文. The unknown icon name
        // falls back to ic_notify, and the unparseable colour falls back to 0xff568cc9.
        push("title", "本地訊息", "icon", "no_such_icon", "color", "not a colour");
        Notification local = notifications.getNotification(-1);
        assertEquals("無內文", local.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notify, local.getSmallIcon().getResId());
        assertEquals(0xff568cc9, local.color);
        // The five pushes used five distinct ids (501, 1001, 7, 8 and -1), so none replaced
        // another.
        assertEquals(5, notifications.size());
    }

    @Test
    public void alertPushPostsUnreadAlertsOfASubscribedChannelOnce() throws Exception {
        // no place chosen yet, then a channel not subscribed: nothing is fetched
        push("channel", "10");
        WidgetSettings cfg = GlobalVariable.getConfigStore();
        // The alert place is written into the config store and saved, so a later load can find it.
        cfg.alertCounty = "臺北市";
        cfg.alertTownship = "松山區";
        GlobalVariable.saveData(app);
        AppState.reset(); // the next push finds the place in the saved settings

        push("channel", "40");
        // Both the push sent before a place was set and the channel 40 push left the server
        // unrequested.
        assertEquals(0, server.requests.size());

        push("channel", "10");
        // The fetch runs off the main thread, so the test polls until the notification appears.
        assertTrue(TestSupport.idleUntil(() -> notifications.size() == 1));
        // The county is sent URL-encoded as UTF-8 bytes.
        assertTrue(server.requests.get(0).startsWith("GET /special_weather_alert?county=%E8%87%BA%E5%8C%97%E5%B8%82&township="));
        Notification alert = notifications.getNotification(1001);
        assertEquals("大雨特報", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1001L, tap(alert).getLongExtra("serial", 0));
        // The date extra is today's date in yyyy-MM-dd, not a date taken from the push.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN).format(new Date()), tap(alert).getStringExtra("date"));

        // the alert is now read: the next push fetches again but posts nothing
        app.getSystemService(NotificationManager.class).cancelAll();
        File readMarks = new File(app.getCacheDir(), "alt/alert2.map");
        // Deleting the cache file makes its reappearance the signal that the next push has
        // finished and saved its marks.
        assertTrue(readMarks.delete());
        push("channel", "10");
        assertTrue(TestSupport.idleUntil(readMarks::exists));
        // The second push did fetch again, which makes two requests in total.
        assertEquals(2, server.requests.size());
        assertEquals(0, notifications.size());

        // and it stays read after a restart
        AppState.reset();
        // After a reset only the loaded cache can supply the read flag, which a new Alert with
        // serial 1001 picks up in its constructor.
        Alert.loadCache(app);
        assertTrue(new Alert(new JSONObject("{serial:'1001',global:0,date:'',time:'',area:'',event_type:'',title:'',content:''}")).read);
    }
}
