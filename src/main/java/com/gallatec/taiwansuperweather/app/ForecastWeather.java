/*
 * Holds one day's forecast, with minimum and maximum temperature, weather text and body-feeling
 * text, parsed from a JSON object, plus a weather descriptor looked up from a numeric code.
 * getTemperature returns that descriptor's day or night icon value, and instances travel as
 * Parcelables with the descriptor nested.
 */
package com.gallatec.taiwansuperweather.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ForecastWeather implements Parcelable, Serializable {
    public String date;
    public int minTemp;
    public int maxTemp;
    public String weatherDesc;
    public String bodyFeeling;

    private WeatherDescriptor weatherDescriptor;

    /**
     * A JSONException is only printed, leaving the failing field and later ones at defaults; if it
     * happens before the code lookup, weatherDescriptor stays null.
     */
    public ForecastWeather(JSONObject forecastWeather) {
        try {
            date = forecastWeather.getString("date");
            minTemp = forecastWeather.getInt("min_temp");
            maxTemp = forecastWeather.getInt("max_temp");
            weatherDesc = forecastWeather.getString("weather_desc");
            bodyFeeling = forecastWeather.getString("body_feeling");
            int wdCode = forecastWeather.getInt("weather_desc_code");
            // A code inside the array bounds picks that entry; any other, such as -1 or a code
            // equal to the array length, falls back to the unknown descriptor.
            weatherDescriptor = wdCode >= 0 && wdCode < Weather.weatherDescriptors.length ? Weather.weatherDescriptors[wdCode] : Weather.unknownWeatherDescriptor;
        }
        catch (JSONException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns the descriptor's dayIcon when isDay is true, otherwise its nightIcon, not either
     * temperature.
     */
    public int getTemperature(boolean isDay) {
        return isDay ? weatherDescriptor.dayIcon : weatherDescriptor.nightIcon;
    }

    public static final Creator<ForecastWeather> CREATOR = new Creator<ForecastWeather>() {
        @Override
        public ForecastWeather createFromParcel(Parcel in) {
            return new ForecastWeather(in);
        }

        @Override
        public ForecastWeather[] newArray(int size) {
            return new ForecastWeather[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The descriptor is written before bodyFeeling, unlike the JSON order, and the Parcel
     * constructor must read in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeInt(minTemp);
        dest.writeInt(maxTemp);
        dest.writeString(weatherDesc);
        dest.writeParcelable(weatherDescriptor, flags);
        dest.writeString(bodyFeeling);
    }

    protected ForecastWeather(Parcel in) {
        date = in.readString();
        minTemp = in.readInt();
        maxTemp = in.readInt();
        weatherDesc = in.readString();
        weatherDescriptor = in.readParcelable(WeatherDescriptor.class.getClassLoader());
        bodyFeeling = in.readString();
    }
}
