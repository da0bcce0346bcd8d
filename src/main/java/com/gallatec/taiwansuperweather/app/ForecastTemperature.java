/*
 * Holds one timed forecast entry, with average temperature, weather text and rain probability,
 * parsed from a JSON object, plus a weather descriptor looked up from a numeric code.
 * getTemperature returns that descriptor's day or night icon value, and instances travel as
 * Parcelables with the descriptor nested.
 */
package com.gallatec.taiwansuperweather.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ForecastTemperature implements Parcelable, Serializable {
    public int date;
    public String time;
    public int avgTemp;
    public String weatherDesc;
    public int rainProb;

    private WeatherDescriptor weatherDescriptor;

    /**
     * A JSONException is only printed, leaving the failing field and later ones at defaults; if it
     * happens before the code lookup, weatherDescriptor stays null.
     */
    public ForecastTemperature(JSONObject forecastTemp) {
        try {
            date = forecastTemp.getInt("date");
            time = forecastTemp.getString("time");
            avgTemp = forecastTemp.getInt("avg");
            weatherDesc = forecastTemp.getString("weather_desc");
            int wdCode = forecastTemp.getInt("weather_desc_code");
            // A code inside the array bounds picks that entry; any other, such as -1 or a code
            // equal to the array length, falls back to the unknown descriptor.
            weatherDescriptor = wdCode >= 0 && wdCode < Weather.weatherDescriptors.length ? Weather.weatherDescriptors[wdCode] : Weather.unknownWeatherDescriptor;
            rainProb = forecastTemp.getInt("rain_prob");
        }
        catch (JSONException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns the descriptor's dayIcon when isDay is true, otherwise its nightIcon, not avgTemp.
     */
    public int getTemperature(boolean isDay) {
        return isDay ? weatherDescriptor.dayIcon : weatherDescriptor.nightIcon;
    }

    public static final Creator<ForecastTemperature> CREATOR = new Creator<ForecastTemperature>() {
        @Override
        public ForecastTemperature createFromParcel(Parcel in) {
            return new ForecastTemperature(in);
        }

        @Override
        public ForecastTemperature[] newArray(int size) {
            return new ForecastTemperature[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor, which reads the descriptor with
     * WeatherDescriptor's class loader.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(date);
        dest.writeString(time);
        dest.writeInt(avgTemp);
        dest.writeString(weatherDesc);
        dest.writeParcelable(weatherDescriptor, flags);
        dest.writeInt(rainProb);
    }

    protected ForecastTemperature(Parcel in) {
        date = in.readInt();
        time = in.readString();
        avgTemp = in.readInt();
        weatherDesc = in.readString();
        weatherDescriptor = in.readParcelable(WeatherDescriptor.class.getClassLoader());
        rainProb = in.readInt();
    }
}
