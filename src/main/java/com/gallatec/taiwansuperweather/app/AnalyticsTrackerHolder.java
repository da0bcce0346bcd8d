/*
 * Keeps one process-wide holder that creates and caches Google Analytics trackers by tracking id.
 * Every tracker it creates has advertising-id collection turned on.
 */
package com.gallatec.taiwansuperweather.app;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public final class AnalyticsTrackerHolder {
    private static AnalyticsTrackerHolder instance;

    /**
     * Only the first caller's context is used to build the singleton, and later context arguments
     * are ignored. The method is synchronized so two threads cannot create two holders.
     */
    public static synchronized AnalyticsTrackerHolder getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTrackerHolder(context);
        }
        return instance;
    }

    private      final Map<String, Tracker> trackers = new HashMap<>();
    private      final Context appContext;

    private AnalyticsTrackerHolder(Context context) {
        // The application context is stored rather than the given one, so the singleton holds no
        // reference to a short-lived activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Gets the {@link Tracker} for a given tracking id.
     */
    public synchronized Tracker getTracker(String trackingId) {
        // Each tracking id gets one tracker, built on first request and returned from the map on
        // later calls.
        if (!trackers.containsKey(trackingId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
            Tracker tracker = analytics.newTracker(trackingId);
            tracker.enableAdvertisingIdCollection(true);
            trackers.put(trackingId, tracker);
        }

        return trackers.get(trackingId);
    }
}
