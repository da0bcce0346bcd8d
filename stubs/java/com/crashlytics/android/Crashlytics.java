package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics SDK, which no registry serves: logs go to the local log only,
 * nothing is sent anywhere.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        // This is only logged; the real SDK records non-fatal issues.
        Log.w(TAG, "logException", throwable);
    }
}
