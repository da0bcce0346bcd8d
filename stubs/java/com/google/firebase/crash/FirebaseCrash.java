package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for the Firebase Crash SDK, which no registry serves: it only writes to the local log,
 * nothing is sent anywhere.
 */
public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void report(Throwable throwable) {
        Log.w(TAG, "report", throwable);
    }
}
