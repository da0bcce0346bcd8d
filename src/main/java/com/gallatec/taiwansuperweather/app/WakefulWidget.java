package com.gallatec.taiwansuperweather.app;

import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

/**
 * Starts a service under a partial wake lock. The service must pass the same intent to
 * completeWakefulIntent to release it.
 */
public class WakefulWidget extends AppWidgetProvider {
    /**
     * Extra used for the wake lock id.
     */
    private static final String EXTRA_WAKE_LOCK_ID =
            "android.support.content.wakelockid";
    // Indexed by wake lock id (a.k.a. extra value of the intent).
    private static final SparseArray<PowerManager.WakeLock> wakeLocks =
            new SparseArray<>();
    private static int nextWakeLockId = 1;

    /**
     * Start the service, keeping the device awake while it is launching.
     * This method can be called from a {@link android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)}
     * method.
     */
    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            // allocate the next wake lock id
            int id = nextWakeLockId;
            // Wraps past Integer.MAX_VALUE back to 1, keeping 0 free to mean "no id".
            if (++nextWakeLockId <= 0) {
                nextWakeLockId = 1;
            }

            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName comp;
            // From Android O this must be a foreground service start, and the service has to call
            // startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                comp = context.startForegroundService(intent);
            } else {
                comp = context.startService(intent);
            }
            // The service was not found, so no wake lock is taken.
            if (comp == null) {
                return null;
            }
            PowerManager pm =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "wake:" + comp.flattenToShortString());
            // Not reference counted: a single release frees it.
            wl.setReferenceCounted(false);
            // Times out after 60 s even if completeWakefulIntent is never called.
            wl.acquire(60 * 1000);
            wakeLocks.put(id, wl);
            return comp;
        }
    }

    /**
     * Finish the execution from a previous {@link #startWakefulService(Context, Intent)}.
     * Releases the wake lock held for that work.
     * @param intent The Intent originally supplied to
     *               start the service.  Must include the
     *               {@link #EXTRA_WAKE_LOCK_ID} extra
     *               identifying the wake lock for its work.
     * @return Returns true if the intent identified a wake lock to release.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        // 0 means the intent did not come through startWakefulService.
        final int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (wakeLocks) {
            PowerManager.WakeLock wl = wakeLocks.get(id);
            if (wl != null) {
                wl.release();
                wakeLocks.remove(id);
                return true;
            }

            // The lock may have timed out or been lost with the process. Still true because the
            // intent carried an id.
            Log.w("WakefulAWP", "No active wake lock id #" + id);
            return true;
        }
    }
}
