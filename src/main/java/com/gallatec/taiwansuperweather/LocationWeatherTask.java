/*
 * Turns a location fix into the two-step lookup. The coordinates go to requestLocationThenWeather
 * as a place query, and the weather URL template is filled with county and township once that
 * query answers.
 */
package com.gallatec.taiwansuperweather;

import android.location.Location;

import com.gallatec.taiwansuperweather.adapter.HashUtil;

import java.util.Locale;

class LocationWeatherTask implements Runnable {
    final LocationResultHandler handler;
    final Location location;

    LocationWeatherTask(LocationResultHandler handler, Location location) {
        this.handler = handler;
        this.location = location;
    }

    @Override
    public void run() {
        // Rounds to three decimals, e.g. 25.03456 to 25034.56 to 25035 to 25.035, matching the
        // %.3f text sent in the query.
        double latitudeRounded = Math.round(location.getLatitude() * 1000.0) / 1000.0;
        double longitudeRounded = Math.round(location.getLongitude() * 1000.0) / 1000.0;

        HashUtil.sha256Hex(String.format(Locale.TAIWAN, "%.3f", latitudeRounded) +
                String.format(Locale.TAIWAN, "%.3f", longitudeRounded) +
                HashUtil.sha256Hex(String.valueOf(HashUtil.getVersion())));

        WeatherClockWidget.requestLocationThenWeather(handler.context, handler.manager, handler.widgetId, handler.settings,
                String.format(Locale.TAIWAN, "get_location_from_latlng?lat=%.3f&lng=%.3f&platform=Android",
                        latitudeRounded, longitudeRounded),
                String.format(Locale.TAIWAN, "daily_weather_via_town?county=%%s&township=%%s&get_full_data=0&platform=Android&ver=%d", 46),
                handler.callback);
    }
}
