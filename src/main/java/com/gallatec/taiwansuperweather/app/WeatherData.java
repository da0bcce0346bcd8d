/*
 * Holds one location's weather, its alerts and its icon bitmap with a cropped copy for display.
 * Only weather, alerts and updateTime are written when the object is serialized; location, fetch
 * time, icon key and bitmaps are transient. Bitmaps are held by soft references, so the garbage
 * collector can reclaim them.
 */
package com.gallatec.taiwansuperweather.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.TypedValue;

import app.images.BitmapScaler;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.Locale;

public class WeatherData implements WeatherHolder, Serializable {
    public Weather weather;
    public transient Location location;
    public Alert[] alerts;
    public transient String iconKey;
    public Date updateTime;
    public transient Date fetchTime;
    public transient SoftReference<Bitmap> iconBitmap;
    public transient SoftReference<Bitmap> scaledIcon;

    /**
     * The key "null" and empty references give setWeather and setIcon values to compare without
     * null checks.
     */
    public WeatherData() {
        alerts = null;
        iconKey = "null";
        iconBitmap = new SoftReference<>(null);
        scaledIcon = new SoftReference<>(null);
    }

    @Override
    public void setWeather(Weather w, Date updateTime) {
        this.weather = w;
        this.updateTime = updateTime;
        // When the new weather's photo key differs from the current icon key, the icon is dropped
        // so a stale image is not shown. A null Resources is fine here because setIcon returns
        // before using it when the bitmap is null.
        if (!iconKey.equals(w.photo.key)) {
            setIcon(null, null, "null");
        }
    }

    @Override
    public Alert[] getAlerts() {
        return alerts;
    }

    @Override
    public String getLabel() {
        return String.format(Locale.TAIWAN, "%s %s", weather.county, weather.township);
    }

    @Override
    public Weather getWeather() {
        return weather;
    }

    @Override
    public void setAlerts(Alert[] alerts) {
        this.alerts = alerts;
    }

    @Override
    public void setIcon(Resources r, Bitmap bitmap, String key) {
        // Skips the work only when the key matches and both bitmaps are still held; a reference
        // the garbage collector has cleared forces a rebuild.
        if (iconKey.equals(key) && iconBitmap.get() != null && scaledIcon.get() != null) {
            return;
        }
        iconKey = key;
        iconBitmap = new SoftReference<>(bitmap);
        if (bitmap == null) {
            scaledIcon = new SoftReference<>(null);
            return;
        }
        // The crop target is 224 by 100 dp converted to pixels with rounding; at density 2.0 that
        // is 448 by 200 px.
        final int dpWidth = 112*2;
        final int dpHeight = 50*2;
        final int pxWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, r.getDisplayMetrics()) + 0.5f);
        final int pxHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight, r.getDisplayMetrics()) + 0.5f);
        scaledIcon = new SoftReference<>(BitmapScaler.centerCrop(bitmap, pxWidth, pxHeight));
    }
}
