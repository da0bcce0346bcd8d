/*
 * Groups static alarm-scheduling entry points with an abstract BroadcastReceiver base type for
 * alarm receivers to extend.
 */
package com.gallatec.taiwansuperweather.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;

public class AlarmScheduler {

    @Deprecated
    public static void scheduleReceiver(Context context, AlarmReceiver receiver) {
    }

    public static abstract class AlarmReceiver extends BroadcastReceiver {
    }

    public static void scheduleAt(Context context, long triggerTime) {
    }
}
