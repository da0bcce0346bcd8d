package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import com.gallatec.taiwansuperweather.adapter.AirplaneModeUtil;
import com.gallatec.taiwansuperweather.adapter.TimeAgoFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "last updated" label, the airplane-mode check and the notification channels. */
@RunWith(RobolectricTestRunner.class)
public class SmallHelpersTest {
    @Test
    public void elapsedTimeLabel() {
        long now = System.currentTimeMillis();
        assertEquals("未知", TimeAgoFormatter.formatElapsed(0));
        assertEquals("未知", TimeAgoFormatter.formatElapsed(now + 60000));
        assertEquals("1 分鐘內", TimeAgoFormatter.formatElapsed(now - 30000));
        assertEquals("2 分鐘前", TimeAgoFormatter.formatElapsed(now - 150000));
        assertEquals("3 小時前", TimeAgoFormatter.formatElapsed(now - 3 * 3600000L - 60000));
        assertEquals("40 天前", TimeAgoFormatter.formatElapsed(now - 40 * 86400000L - 60000));
    }

    @Test
    public void airplaneMode() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(AirplaneModeUtil.isAirplaneModeOn(context));
        // A device answers this System lookup from Settings.Global; Robolectric keeps them apart.
        Settings.System.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(AirplaneModeUtil.isAirplaneModeOn(context));
    }

    @Test
    public void notificationChannelsExistAfterStart() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel("twSuperWeather_service").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("twSuperWeather_daily").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("twSuperWeather_notify").getImportance());
    }
}
