/*
 * Tracks whether the screen is on in a static flag and refreshes the clock widgets on each time
 * tick. The constructor seeds the flag from PowerManager, and onReceive updates it on screen on
 * and off broadcasts. For every action except screen on, it first cancels the pending TICK_TIMEOUT
 * alarm. On a time tick it then calls WeatherClockWidget.updateWidgets.
 */
package com.gallatec.taiwansuperweather.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.gallatec.taiwansuperweather.WeatherClockWidget;

public class ScreenStateReceiver extends androidx.legacy.content.WakefulBroadcastReceiver {
    public static boolean screenOn;

    public ScreenStateReceiver(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20; older devices use the deprecated isScreenOn.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = powerManager.isInteractive();
        } else {
            //noinspection deprecation
            screenOn = powerManager.isScreenOn();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("clockwidget", String.format("onReceive(rcv):%s", intent.getAction()));
        String action = intent.getAction();
        // Screen on returns here, before the alarm cancel below, so the alarm is left in place.
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            screenOn = true;
            return;
        }
        // cancel finds an alarm only if its PendingIntent matches this one: same request code 0,
        // same action and same package.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("taiwansuperweather.intent.action.TICK_TIMEOUT").setPackage(context.getPackageName()), 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);
        if (Intent.ACTION_TIME_TICK.equals(action)) {
            WeatherClockWidget.updateWidgets(context, null, null, false, false);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            screenOn = false;
        }
    }
}
