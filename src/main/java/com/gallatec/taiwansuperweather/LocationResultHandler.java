/*
 * Handles a location fix for one widget update: it cancels that update's location timeout and
 * schedules a LocationWeatherTask on the widget's shared handler to turn the position into a
 * weather request. It carries the widget's context, manager, settings and callback forward to that
 * task.
 */
package com.gallatec.taiwansuperweather;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.location.Location;
import android.widget.RemoteViews;

import com.gallatec.taiwansuperweather.app.LocalLocationService;

import telratix.util.log.EventLog;

import java.util.Locale;

final class LocationResultHandler implements LocalLocationService.LocationListener {
    final Context context;
    final AppWidgetManager manager;
    final WeatherClockWidget.UpdateCallback callback;
    final int widgetId;
    final Runnable timeoutTask;
    final RemoteViews views;
    final ClockWidgetSettings settings;
    final boolean immediate;

    LocationResultHandler(int widgetId, Runnable timeoutTask, Context context, RemoteViews views,
                          ClockWidgetSettings settings, AppWidgetManager manager, WeatherClockWidget.UpdateCallback callback,
                          boolean immediate) {
        this.widgetId = widgetId;
        this.timeoutTask = timeoutTask;
        this.context = context;
        this.views = views;
        this.settings = settings;
        this.manager = manager;
        this.callback = callback;
        this.immediate = immediate;
    }

    @Override
    public void onLocationReady(Location location) {
        EventLog.logError("clockwidget", String.format(Locale.TAIWAN, "located:%d", widgetId));
        // Cancelling first keeps the timeout from clearing the pending deadline and showing 無法定位
        // after a fix has arrived.
        WeatherClockWidget.handler.removeCallbacks(timeoutTask);

        if (WeatherClockWidget.showDebugInfo) {
            WeatherClockWidget.bindWeatherViews(context, widgetId, views, settings, WeatherClockWidget.buildStatusText(settings, "排程連線"));
            WeatherClockWidget.updateAppWidgetSafely(context, manager, widgetId, views, "updateAppWidgetInternal");
        }

        // The delay is 0 for immediate updates and otherwise a random 0 to 3 s, as on the
        // fixed-place path.
        WeatherClockWidget.handler.postDelayed(new LocationWeatherTask(this, location), immediate ? 0 : (long)(Math.random() * 3000));
    }
}
