/*
 * Schedules a daily notification for up to two slots, each a time of day plus a county and
 * township held in WidgetSettings. scheduleAlarms first cancels both slots' alarms, then, when
 * notifications are enabled, sets a one-shot exact alarm for each valid slot. When an alarm fires,
 * onReceive hands its extras to NotifyService, which shows the notification and calls
 * scheduleAlarm again for the same slot, so each alarm re-arms itself for the next day. After boot
 * the settings are reloaded and the alarms are set again.
 */
package com.gallatec.taiwansuperweather.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;

public class NotifyReceiver extends WakefulBroadcastReceiver {
  /**
   * A slot counts as set only when its hour and minute are not negative and both place names are
   * non-empty, so a negative hour or minute leaves the slot unused.
   */
  public static boolean isSlot1Valid(WidgetSettings settings) {
    return settings.hour1 >= 0 && settings.minute1 >= 0 &&
      !TextUtils.isEmpty(settings.county1) && !TextUtils.isEmpty(settings.township1);
  }

  public static boolean isSlot2Valid(WidgetSettings settings) {
    return settings.hour2 >= 0 && settings.minute2 >= 0 &&
      !TextUtils.isEmpty(settings.county2) && !TextUtils.isEmpty(settings.township2);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Alarms do not survive a reboot, so the boot broadcast rebuilds them from the stored
    // settings.
    if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
      // Boot completed, set the pending notifications.
      GlobalVariable.loadData(context);
      scheduleAlarms(context, GlobalVariable.getConfigStore());
    } else if (intent.getAction().equals("com.gallatec.taiwansuperweather.action.SHOW_NOTIFY")) {
      Intent serviceIntent = new Intent(context, NotifyService.class);
      serviceIntent.putExtras(intent.getExtras());
      // The work runs in NotifyService under job ID 10, with the alarm's extras copied across so
      // the service knows the slot, time and place.
      JobIntentService.enqueueWork(context, NotifyService.class, 10, serviceIntent);
    }
  }

  public static void cancelAlarm(Context context, int requestCode, int hour, int min, String county, String township) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    final String strBroadcast = "com.gallatec.taiwansuperweather.action.SHOW_NOTIFY";
    Intent intent = new Intent(context, NotifyReceiver.class);
    intent.setAction(strBroadcast);
    // PendingIntent matching ignores extras, so this intent, with the same component, action and
    // request code as in scheduleAlarm, finds and cancels that slot's alarm.
    PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    alarmManager.cancel(pending);
  }

  public static void scheduleAlarm(Context context, int requestCode, int hour, int min, String county, String township) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    // For example, at 20:00 a slot of 07:30 first gives today 07:30, which has passed, so the
    // check below moves it to tomorrow 07:30; a time equal to now is also pushed a day.
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, min);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);

    // If the time has already passed today, fire tomorrow instead.
    if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DATE, 1);

    final String strBroadcast = "com.gallatec.taiwansuperweather.action.SHOW_NOTIFY";
    Intent intent = new Intent(context, NotifyReceiver.class);
    intent.setAction(strBroadcast);
    intent.putExtra("requestCode", requestCode);
    intent.putExtra("hour", hour);
    intent.putExtra("min", min);
    intent.putExtra("county", county);
    intent.putExtra("township", township);

    // Request codes 1 and 2 keep the two slots as separate alarms, and FLAG_UPDATE_CURRENT
    // replaces the extras of an existing one.
    PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // From KitKat on, plain set may be delayed by the system, so setExact keeps the alarm at the
    // chosen minute.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pending);
    else alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pending);
  }

  public static void scheduleAlarms(Context context, WidgetSettings settings) {
    // Both slots are cancelled first so a slot that was cleared or disabled stops firing; the
    // valid ones are then set again.
    cancelAlarm(context, 1, settings.hour1, settings.minute1,
      settings.county1, settings.township1);
    cancelAlarm(context, 2, settings.hour2, settings.minute2,
      settings.county2, settings.township2);

    if (settings.enabled) {
      if (isSlot1Valid(settings)) {
        scheduleAlarm(context, 1, settings.hour1, settings.minute1,
          settings.county1, settings.township1);
      }
      if (isSlot2Valid(settings)) {
        scheduleAlarm(context, 2, settings.hour2, settings.minute2,
          settings.county2, settings.township2);
      }
    }
  }
}
