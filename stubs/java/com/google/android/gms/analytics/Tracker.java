package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics v4 tracker, which no registry serves: hits are only written
 * to the local log, nothing is sent.
 */
public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Nothing is sent, so there is no advertising id to collect. */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> params) {
        Log.d("GAv4", trackingId + " " + params);
    }
}
