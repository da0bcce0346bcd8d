package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics v4 (play-services-analytics), which no registry serves: trackers
 * send nothing.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /**
     * The context is not used here, unlike the real SDK.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
