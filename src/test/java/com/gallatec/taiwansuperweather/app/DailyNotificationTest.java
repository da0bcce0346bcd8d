/*
 * Drives the daily weather notification end to end under Robolectric. Saved settings become one
 * RTC_WAKEUP alarm per complete slot, armed either by a boot broadcast or by
 * NotifyReceiver.scheduleAlarms. Firing an alarm is followed through the JobScheduler work that
 * Jobs captures, into NotifyService.onHandleWork run on its own thread. Each slot's notification
 * is read from the shadow NotificationManager by its id, 1 or 2, and its sub text must go from the
 * placeholder to the weather or an error text. The stub server from TestSupport.host supplies the
 * replies and records the requests. setUp clears the captured work and AppState before each test.
 */
package com.gallatec.taiwansuperweather.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.graphics.Bitmap;

import com.gallatec.taiwansuperweather.AppState;
import com.gallatec.taiwansuperweather.R;
import com.gallatec.taiwansuperweather.SplashActivity;
import com.gallatec.taiwansuperweather.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import weatherapi.StubApiServer;

/** The daily weather notification: armed from the settings, fired by the alarm, filled from the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DailyNotificationTest.Jobs.class)
public class DailyNotificationTest {
    /** Host: keeps the work handed to JobScheduler, so the test can run the job as the system would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static because Robolectric, not the test, creates the shadow, so the test can reach the
         * captured intents only through the class. It is cleared in setUp and at the start of each
         * fire, so it holds just one alarm's work.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Recorded before the call is passed on, so the shadow scheduler still gets the job as
            // the app enqueued it.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private StubApiServer server;
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.host();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        notifications = app.getSystemService(NotificationManager.class);
        Jobs.work.clear();
        AppState.reset();
    }

    /** Slot 1 at 07:30 for 臺北市松山區, slot 2 at 20:00 for 臺北市中正區, saved as the settings screen does. */
    private void saveSettings(boolean enabled) {
        // Writes into the in-memory store and then saves it, so the running process and a process
        // that reloads the saved data both see the same two slots.
        WidgetSettings settings = GlobalVariable.getConfigStore();
        settings.enabled = enabled;
        settings.hour1 = 7;
        settings.minute1 = 30;
        settings.county1 = "臺北市";
        settings.township1 = "松山區";
        settings.hour2 = 20;
        settings.minute2 = 0;
        settings.county2 = "臺北市";
        settings.township2 = "中正區";
        GlobalVariable.saveData(app);
    }

    /**
     * The moment an alarm for hour:minute is expected at: today at that minute with seconds and
     * milliseconds zeroed, or the same time tomorrow if that moment is now or past. At 08:00,
     * next(7, 30) is tomorrow 07:30 and next(20, 0) is today 20:00. alarmAt compares it exactly,
     * so a slot is found only if the app rounds its trigger time the same way.
     */
    private static long next(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }

    /**
     * The first scheduled alarm whose trigger time equals time, or null; tests call it again after
     * a fire to see that the slot was armed once more.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmAt(long time) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.triggerAtTime == time) return alarm;
        }
        return null;
    }

    /**
     * The alarm goes off; the receiver hands the work to JobScheduler, which runs NotifyService on a
     * worker thread. The job ends (and the system may end the process) only when that work returns.
     */
    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm, int id, String text) throws InterruptedException {
        // Clears work from an earlier fire, so the size check below counts only this alarm's item.
        Jobs.work.clear();
        alarms.fireAlarm(alarm);
        // The receiver must enqueue exactly one item, and its intent must name NotifyService.
        assertTrue(TestSupport.idleUntil(() -> Jobs.work.size() == 1));
        assertEquals(NotifyService.class.getName(), Jobs.work.get(0).getComponent().getClassName());
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        // The captured work is run by hand on a separate thread, as the job's worker would run it,
        // which leaves the main looper to the test; onHandleWork must not return before the reply
        // is handled.
        Thread job = new Thread(() -> service.onHandleWork(Jobs.work.get(0)));
        job.start();
        // The placeholder comes first; the reply comes on the main looper, which does not run here.
        for (int i = 0; i < 1000 && !"資料更新中...".equals(subText(id)); i++) Thread.sleep(10);
        // The poll above gives up after 1000 tries of 10 ms, about 10 s, and join then waits at
        // most 500 ms more. The job must still be running here because the reply has not been
        // delivered.
        job.join(500);
        assertEquals("資料更新中...", subText(id));
        assertTrue("the job ended before the weather came", job.isAlive());
        // Once idleUntil lets the main looper deliver the reply, the work returns, and the sub
        // text must then be the expected text.
        assertTrue(TestSupport.idleUntil(() -> !job.isAlive()));
        assertEquals(text, subText(id));
        return shadowOf(notifications).getNotification(id);
    }

    private String subText(int id) {
        Notification n = shadowOf(notifications).getNotification(id);
        // String.valueOf turns a missing sub text into "null", so null means only that no
        // notification with this id has been posted.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    }

    /** What the large icon was drawn from, through each scaled copy. */
    private static String icon(Notification n) {
        StringBuilder drawn = new StringBuilder();
        // Starts at the icon's bitmap, read by reflection because Icon.getBitmap is hidden, and
        // steps back through each bitmap it was scaled from until one has no source, writing one
        // description per line. The trailing space after a drawable name in the tests stops a
        // longer name with the same start from matching.
        for (Bitmap b = ReflectionHelpers.callInstanceMethod(n.getLargeIcon(), "getBitmap"); b != null;
             b = shadowOf(b).getCreatedFromBitmap()) {
            drawn.append(shadowOf(b).getDescription()).append('\n');
        }
        return drawn.toString();
    }

    @Test
    public void bootArmsBothSlotsAndEachAlarmPostsItsWeather() throws Exception {
        saveSettings(true);
        AppState.reset(); // the rebooted process reads the file
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Two enabled slots with both places set give exactly two alarms.
        assertTrue(TestSupport.idleUntil(() -> alarms.getScheduledAlarms().size() == 2));
        ShadowAlarmManager.ScheduledAlarm morning = alarmAt(next(7, 30));
        assertEquals(AlarmManager.RTC_WAKEUP, morning.type);
        assertTrue(alarmAt(next(20, 0)) != null);

        // Slot 1 posts under notification id 1, and slot 2 under id 2.
        Notification n = fire(morning, 1, "晴時多雲 高溫 28° 低溫 21°");
        // The exact query slot 1 must send, found in the stub server's request log.
        assertTrue(server.requests.contains("GET /daily_weather_via_town?county=%E8%87%BA%E5%8C%97%E5%B8%82"
                + "&township=%E6%9D%BE%E5%B1%B1%E5%8D%80&platform=Android&ver=46"));
        assertEquals("twSuperWeather_daily", n.getChannelId());
        assertEquals("每日通知", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("臺北市松山區", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("晴時多雲 高溫 28° 低溫 21°", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("臺北市松山區", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // The 07:30 slot draws a day icon; the 20:00 slot below draws the night one.
        assertTrue(icon(n), icon(n).contains("drawable/ic_weather_small1 "));
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("臺北市", tap.getStringExtra("county"));
        assertEquals("松山區", tap.getStringExtra("township"));

        // The slot is armed again for the next morning.
        assertTrue(alarmAt(next(7, 30)) != null);

        // The evening slot shows the night icon, and its tap opens its own place.
        Notification evening = fire(alarmAt(next(20, 0)), 2, "晴天 高溫 29° 低溫 22°");
        assertTrue(icon(evening), icon(evening).contains("drawable/ic_weather_nsmall0 "));
        assertEquals("中正區", shadowOf(evening.contentIntent).getSavedIntent().getStringExtra("township"));
        // Posting slot 2 must leave slot 1's tap target as it was, so the two slots' tap intents
        // must not overwrite each other.
        assertEquals("松山區", shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent().getStringExtra("township"));
    }

    @Test
    public void disabledOrIncompleteSlotsAreNotArmed() {
        // With enabled false nothing is armed, even though both slots are complete.
        saveSettings(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        WidgetSettings settings = GlobalVariable.getConfigStore();
        settings.enabled = true;
        // An empty township leaves slot 2 incomplete, so only the 07:30 alarm is set.
        settings.township2 = "";
        // Called directly with the in-memory settings, which were changed but not saved.
        NotifyReceiver.scheduleAlarms(app, settings);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarmAt(next(7, 30)) != null);
    }

    @Test
    public void serverFailuresAreToldInTheNotification() throws Exception {
        saveSettings(true);
        // Armed directly, without a boot broadcast.
        NotifyReceiver.scheduleAlarms(app, GlobalVariable.getConfigStore());
        // Every daily_weather_via_town request now fails at the stub server.
        server.failing.add("daily_weather_via_town");
        fire(alarmAt(next(7, 30)), 1, "無法連線");
        // A failed fetch still leaves the slot armed.
        assertTrue(alarmAt(next(7, 30)) != null);

        server.failing.clear();
        // An empty JSON array as the reply must give its own error text, distinct from a failed
        // connection.
        server.replies.put("daily_weather_via_town", "[]");
        fire(alarmAt(next(7, 30)), 1, "網路連線錯誤");

        // An object holding only weather_desc_short must give a third error text.
        server.replies.put("daily_weather_via_town", "{\"weather_desc_short\": \"晴天\"}");
        fire(alarmAt(next(7, 30)), 1, "資料載入錯誤");
    }
}
