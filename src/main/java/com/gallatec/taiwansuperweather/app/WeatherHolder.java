/*
 * Lets code store and read weather, alerts, an icon and a display label without depending on the
 * class that holds them; WeatherData is one implementation.
 */
package com.gallatec.taiwansuperweather.app;

import android.content.res.Resources;
import android.graphics.Bitmap;

import java.util.Date;

public interface WeatherHolder {
    void setWeather(Weather w, Date updateTime);
    void setAlerts(Alert[] alerts);
    void setIcon(Resources r, Bitmap b, String iconKey);
    Weather getWeather();
    Alert[] getAlerts();
    String getLabel();
}
