/*
 * Holds one clock widget's settings, stores them per widget id in a private SharedPreferences
 * file, and derives display values from them. saveSettings, loadSettings and removeSettings build
 * each key by appending the widget id to a fixed prefix, so each widget's entries stay apart. The
 * instance methods read the fields. Icon choice depends on backgroundRes, formatTime depends on
 * clockType, and createLaunchIntent carries the location to SplashActivity. weather is not stored,
 * so it is null after loading until a caller assigns it.
 */
package com.gallatec.taiwansuperweather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.gallatec.taiwansuperweather.app.Weather;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClockWidgetSettings {
    /**
     * 0 gives 12-hour output in formatTime, -1 makes it return "Error", and any other value gives
     * 24-hour output.
     */
    public int clockType = 1;
    /**
     * A drawable or color resource id; loadSettings accepts only four ids and resets any other to
     * this default.
     */
    public int backgroundRes = R.drawable.bg_widget_black;
    public String county = null;
    public String township = null;
    public String displayName = null;
    public Weather weather = null;
    /**
     * Neither this nor updateInterval is written by saveSettings, so both start at their defaults
     * after loadSettings; 3600000 ms is one hour.
     */
    public long lastUpdate = 0;
    public long updateInterval = 3600000;

    /**
     * Maps a light weather icon id to its dark variant, used only on the white_85 background.
     */
    private static SparseArray<Integer> iconResMap = new SparseArray<>();

    public int getMaskIcon () {
        if (backgroundRes == R.color.white_85) {
            return  R.drawable.ic_widget_mask_b;
        } else {
            return R.drawable.ic_widget_mask;
        }
    }

    public int getUmbrellaIcon () {
        if (backgroundRes == R.color.white_85) {
            return  R.drawable.ic_widget_umbrella_b;
        } else {
            return R.drawable.ic_widget_umbrella;
        }

    }

    static {
        // Filled once at class load with 24 pairs: day icons 0 to 16, night icons 0, 1, 2, 7, 13
        // and 14, and the none icon.
        iconResMap.put(R.drawable.ic_weather_big0, R.drawable.ic_weather_black0);
        iconResMap.put(R.drawable.ic_weather_big1, R.drawable.ic_weather_black1);
        iconResMap.put(R.drawable.ic_weather_big2, R.drawable.ic_weather_black2);
        iconResMap.put(R.drawable.ic_weather_big3, R.drawable.ic_weather_black3);
        iconResMap.put(R.drawable.ic_weather_big4, R.drawable.ic_weather_black4);
        iconResMap.put(R.drawable.ic_weather_big5, R.drawable.ic_weather_black5);
        iconResMap.put(R.drawable.ic_weather_big6, R.drawable.ic_weather_black6);
        iconResMap.put(R.drawable.ic_weather_big7, R.drawable.ic_weather_black7);
        iconResMap.put(R.drawable.ic_weather_big8, R.drawable.ic_weather_black8);
        iconResMap.put(R.drawable.ic_weather_big9, R.drawable.ic_weather_black9);
        iconResMap.put(R.drawable.ic_weather_big10, R.drawable.ic_weather_black10);
        iconResMap.put(R.drawable.ic_weather_big11, R.drawable.ic_weather_black11);
        iconResMap.put(R.drawable.ic_weather_big12, R.drawable.ic_weather_black12);
        iconResMap.put(R.drawable.ic_weather_big13, R.drawable.ic_weather_black13);
        iconResMap.put(R.drawable.ic_weather_big14, R.drawable.ic_weather_black14);
        iconResMap.put(R.drawable.ic_weather_big15, R.drawable.ic_weather_black15);
        iconResMap.put(R.drawable.ic_weather_big16, R.drawable.ic_weather_black16);
        iconResMap.put(R.drawable.ic_weather_nbig0, R.drawable.ic_weather_black0_night);
        iconResMap.put(R.drawable.ic_weather_nbig1, R.drawable.ic_weather_black1_night);
        iconResMap.put(R.drawable.ic_weather_nbig2, R.drawable.ic_weather_black2_night);
        iconResMap.put(R.drawable.ic_weather_nbig7, R.drawable.ic_weather_black7_night);
        iconResMap.put(R.drawable.ic_weather_nbig13, R.drawable.ic_weather_black13_night);
        iconResMap.put(R.drawable.ic_weather_nbig14, R.drawable.ic_weather_black14_night);
        iconResMap.put(R.drawable.ic_weather_none, R.drawable.ic_weather_black_none);
    }

    /**
     * context is not used; the field initializers set every other default.
     */
    public ClockWidgetSettings (Context context) {
        this.weather = null;
    }


    public static void saveSettings(Context context, int appWidgetId, ClockWidgetSettings settings) {
        // apply writes to disk in the background. SharedPreferences treats a null string as a
        // removal, so a null county, township or displayName clears that key.
        SharedPreferences.Editor prefs = context.getSharedPreferences("com.gallatec.taiwansuperweather.WeatherClockWidget", Context.MODE_PRIVATE).edit();
        prefs.putInt("appwidget_clockType_" + appWidgetId, settings.clockType);
        prefs.putInt("appwidget_bkgColorRes_" + appWidgetId, settings.backgroundRes);
        prefs.putString("appwidget_county_" + appWidgetId, settings.county);
        prefs.putString("appwidget_township_" + appWidgetId, settings.township);
        prefs.putString("appwidget_displayName_" + appWidgetId, settings.displayName);
        prefs.apply();
    }

    public static ClockWidgetSettings loadSettings(Context context, int appWidgetId) {
        ClockWidgetSettings settings = new ClockWidgetSettings(context);
        SharedPreferences prefs = context.getSharedPreferences("com.gallatec.taiwansuperweather.WeatherClockWidget", Context.MODE_PRIVATE);

        settings.clockType = prefs.getInt("appwidget_clockType_" + appWidgetId, 1);
        settings.backgroundRes = prefs.getInt("appwidget_bkgColorRes_" + appWidgetId, R.drawable.bg_widget_black);
        settings.county = prefs.getString("appwidget_county_" + appWidgetId, null);
        settings.township = prefs.getString("appwidget_township_" + appWidgetId, null);
        // The default is built only when no name is stored, for example county "A" and township
        // "B" give "A B"; if either is missing, a fixed fallback label is used.
        settings.displayName = prefs.getString("appwidget_displayName_" + appWidgetId, (settings.county != null && settings.township != null) ? settings.county + " " + settings.township : "不明位置");

        // Any stored id other than these four is replaced by the default black drawable, so the
        // icon methods only see a known background.
        if (!(settings.backgroundRes == R.drawable.bg_widget_black ||
                settings.backgroundRes == R.color.black_75 ||
                settings.backgroundRes == R.color.white_85 ||
                settings.backgroundRes == android.R.color.transparent)) {
            settings.backgroundRes = R.drawable.bg_widget_black;
        }


        return settings;
    }

    public static void removeSettings(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("com.gallatec.taiwansuperweather.WeatherClockWidget", Context.MODE_PRIVATE).edit();
        // Clears eight keys: the five that saveSettings writes and three more per-widget keys
        // under the same id suffix.
        prefs.remove("appwidget_clockType_" + appWidgetId);
        prefs.remove("appwidget_bkgColorRes_" + appWidgetId);
        prefs.remove("appwidget_county_" + appWidgetId);
        prefs.remove("appwidget_township_" + appWidgetId);
        prefs.remove("appwidget_displayName_" + appWidgetId);
        prefs.remove("appwidget_isValid_" + appWidgetId);
        prefs.remove("appwidget_lastUpdate_" + appWidgetId);
        prefs.remove("appwidget_updateInterval_" + appWidgetId);
        prefs.apply();
    }

    /**
     * Uses the device's default time zone. For example, 13:05 gives "1:05" when clockType is 0 and
     * "13:05" otherwise.
     */
    public String formatTime(long time) {
        SimpleDateFormat sdf;
        if (clockType == -1) {
            return "Error";
        }
        // 0 is the 12-hour clock, any other type the 24-hour clock
        if (clockType == 0) {
            sdf = new SimpleDateFormat("h:mm", Locale.TAIWAN);
        } else {
            sdf = new SimpleDateFormat("HH:mm", Locale.TAIWAN);
        }
        return sdf.format(new Date(time));

    }

    public Intent createLaunchIntent(Context context) {
        Intent launchIntent = new Intent(context, SplashActivity.class);
        // If either part of the location is missing, both extras are set to "-1" rather than
        // passing only one of them.
        if (county == null || township == null) {
            launchIntent.putExtra("county", "-1");
            launchIntent.putExtra("township", "-1");
        } else {
            launchIntent.putExtra("county", county);
            launchIntent.putExtra("township", township);
        }
        return launchIntent;
    }

    public int getWeatherIcon(boolean isDaytime) {
        int icon = R.drawable.ic_weather_none;
        // Without parsed weather data, the none icon is used, and it too has a dark variant in the
        // map.
        if (weather != null && weather.parsed) {
            icon = weather.getWeatherIcon(isDaytime);
        }

        if (backgroundRes == R.color.white_85) {
            // An icon with no entry in the map, such as a night icon number not listed, stays in
            // its light form.
            Integer result = iconResMap.get(icon);
            if (result != null) {
                icon = result;
            }
        }

        return icon;
    }

    public int getRefreshIcon() {
        // Only the white_85 background gets the black icon; the transparent and dark backgrounds
        // get the white one.
        if (backgroundRes == R.color.white_85) {
            return R.drawable.ic_refresh_black_24dp;
        } else {
            return R.drawable.ic_refresh_white_24dp;
        }
    }

    public int getNearMeIcon() {
        if (backgroundRes == R.color.white_85) {
            return R.drawable.ic_near_me_black_24dp;
        } else {
            return R.drawable.ic_near_me_white_24dp;
        }
    }
}
