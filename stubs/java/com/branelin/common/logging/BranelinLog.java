package com.branelin.common.logging;

import android.util.Log;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: its log, written to logcat.
 */
public class BranelinLog {

    private static final String TAG = "Branelin";

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
