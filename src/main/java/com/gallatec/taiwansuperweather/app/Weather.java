/*
 * Turns one server JSON weather record into display-ready fields. It resolves the icon descriptor
 * from a numeric code and turns UV, PM2.5, PSI and AQI readings into colors and advice strings
 * through ascending threshold tables. The parsed flag becomes true only when the whole JSON parse
 * succeeds. The object can be copied through a Parcel, and writeToParcel and the Parcel
 * constructor must read and write the same fields in the same order. Static helpers convert
 * temperature and wind speed for display. Sunrise and sunset times are parsed lazily to decide day
 * or night icons.
 */
package com.gallatec.taiwansuperweather.app;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.gallatec.taiwansuperweather.R;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather implements Parcelable, Serializable {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

    /**
     * Stays false when a required key is missing or has the wrong type. In that case the fields
     * read before the failure keep their values and the rest keep defaults.
     */
    public boolean parsed;
    public boolean hasForecast;
    public String county;
    public String township;
    public Photo  photo;
    public String murmur;
    public String murmurLink;
    public String date;
    public int time;
    public int avgTemp;
    public int minTemp;
    public int maxTemp;
    public int bodyFeelTemp;
    public String bodyFeel;
    public String weatherDescShort;
    public String weatherDescLong;
    private WeatherDescriptor weatherDescriptor;
    /**
     * Holds an empty array when the response lacks forecast data, and null only when parsing
     * failed before the forecast step.
     */
    public ForecastTemperature[] temperatureForecasts;
    public ForecastWeather[] weeklyForecasts;
    public int uvIndex;
    public String uvInfo;
    public int uvColor;
    public boolean uvRemind;
    public int humidity;
    public int pm25;
    public String pm25Info;
    public int pm25Color;
    @Deprecated
    public int psi;
    @Deprecated
    public String psiInfo;
    @Deprecated
    public int psiColor;
    public int aqi;
    public String aqiInfo;
    public int aqiColor;
    public int windDirInfo;
    public int windSpeed;
    public String windDir;
    public String rainProb;
    public String sunRise;
    public String sunSet;
    public RainfallProb[] rainfallProbs;
    public boolean rainRemindFlag;
    public boolean airRemindFlag;
    public String pm25Message;
    @Deprecated
    public String psiMessage;
    public String aqiMessage;

    /**
     * Each threshold array is ascending and starts at 0, and its color and message arrays have the
     * same length, so index i of the highest threshold not above the value picks the matching
     * entry. Example for UV: 7 is at least 6 but below 8, giving index 2.
     */
    public static final int[] uvThresholds = { 0, 3, 6, 8, 11 };
    public static final int[] uvColors = new int[] {
            R.color.uv_lv0, R.color.uv_lv1, R.color.uv_lv2, R.color.uv_lv3, R.color.uv_lv4
    };
    /**
     * The PM2.5 table has four bands: 0–35, 36–53, 54–70 and 71 or more.
     */
    public static final int[] pm25Thresholds = { 0, 36, 54, 71 };
    public static final int[] pm25Colors = new int[] {
            R.color.pm25_lv0, R.color.pm25_lv1, R.color.pm25_lv2, R.color.pm25_lv3
    };
    public static final int[] pm25Messages = new int[] {
            R.string.pm25_lv0_message, R.string.pm25_lv1_message, R.string.pm25_lv2_message,
            R.string.pm25_lv3_message
    };
    public static final int[] psiThresholds = { 0, 51, 101, 200, 300 };
    public static final int[] psiColors = new int[] {
            R.color.psi_lv0, R.color.psi_lv1, R.color.psi_lv2, R.color.psi_lv3, R.color.psi_lv4
    };
    public static final int[] psiMessages = new int[] {
            R.string.psi_lv0_message, R.string.psi_lv1_message, R.string.psi_lv2_message,
            R.string.psi_lv3_message, R.string.psi_lv4_message
    };
    /**
     * The AQI table has six bands starting at 0, 51, 101, 151, 201 and 301.
     */
    public static final int[] aqiThresholds = { 0, 51, 101, 151, 201, 301 };
    public static final int[] aqiColors = new int[] {
            R.color.aqi_lv0, R.color.aqi_lv1, R.color.aqi_lv2, R.color.aqi_lv3, R.color.aqi_lv4,
            R.color.aqi_lv5
    };
    public static final int[] aqiMessages = new int[] {
            R.string.aqi_lv0_message, R.string.aqi_lv1_message, R.string.aqi_lv2_message,
            R.string.aqi_lv3_message, R.string.aqi_lv4_message, R.string.aqi_lv5_message
    };

    // Indexed by the "weather_desc_code" value of the server response.
    public static final WeatherDescriptor[] weatherDescriptors = new WeatherDescriptor[] {
            new WeatherDescriptor("晴天", R.drawable.ic_weather_big0, R.drawable.ic_weather_small0, R.drawable.ic_weather_nbig0, R.drawable.ic_weather_nsmall0),
            new WeatherDescriptor("晴時多雲", R.drawable.ic_weather_big1, R.drawable.ic_weather_small1, R.drawable.ic_weather_nbig1, R.drawable.ic_weather_nsmall1),
            new WeatherDescriptor("多雲時晴", R.drawable.ic_weather_big2, R.drawable.ic_weather_small2, R.drawable.ic_weather_nbig2, R.drawable.ic_weather_nsmall2),
            new WeatherDescriptor("多雲", R.drawable.ic_weather_big3, R.drawable.ic_weather_small3),
            new WeatherDescriptor("多雲時陰", R.drawable.ic_weather_big4, R.drawable.ic_weather_small4),
            new WeatherDescriptor("多雲時陰短暫雨", R.drawable.ic_weather_big5, R.drawable.ic_weather_small5),
            new WeatherDescriptor("多雲短暫雨", R.drawable.ic_weather_big6, R.drawable.ic_weather_small6),
            new WeatherDescriptor("陰天", R.drawable.ic_weather_big7, R.drawable.ic_weather_small7, R.drawable.ic_weather_nbig7, R.drawable.ic_weather_nsmall7),
            new WeatherDescriptor("陰時多雲", R.drawable.ic_weather_big8, R.drawable.ic_weather_small8),
            new WeatherDescriptor("陰時多雲短暫雨", R.drawable.ic_weather_big9, R.drawable.ic_weather_small9),
            new WeatherDescriptor("陰短暫雨", R.drawable.ic_weather_big10, R.drawable.ic_weather_small10),
            new WeatherDescriptor("短暫雨", R.drawable.ic_weather_big11, R.drawable.ic_weather_small11),
            new WeatherDescriptor("有雨", R.drawable.ic_weather_big12, R.drawable.ic_weather_small12),
            new WeatherDescriptor("晴午後短暫陣雨", R.drawable.ic_weather_big13, R.drawable.ic_weather_small13, R.drawable.ic_weather_nbig13, R.drawable.ic_weather_nsmall13),
            new WeatherDescriptor("午後短暫陣雨", R.drawable.ic_weather_big14, R.drawable.ic_weather_small14, R.drawable.ic_weather_nbig14, R.drawable.ic_weather_nsmall14),
            new WeatherDescriptor("陣雨", R.drawable.ic_weather_big15, R.drawable.ic_weather_small15),
            new WeatherDescriptor("陣雨或雷雨", R.drawable.ic_weather_big16, R.drawable.ic_weather_small16),
            new WeatherDescriptor("多雲短暫雨或雪", R.drawable.ic_weather_big4, R.drawable.ic_weather_small4),
            new WeatherDescriptor("有雨或雪", R.drawable.ic_weather_big4, R.drawable.ic_weather_small4)
    };
    /**
     * Used for any weather_desc_code outside 0 to 18, the index range of the descriptor table.
     */
    public static final WeatherDescriptor unknownWeatherDescriptor = new WeatherDescriptor("不明", R.drawable.ic_weather_big4, R.drawable.ic_weather_small4);

    public Weather(Context context, JSONObject jsonObject) {
        parsed = false;
        // Forecasts are parsed only when both arrays are present. A response with just one of them
        // gets empty forecast arrays.
        hasForecast = jsonObject.has("weekly_data") && jsonObject.has("temperature_data");
        try {
            county            = jsonObject.getString("county");
            township          = jsonObject.getString("township");
            photo             = new Photo(jsonObject.getJSONObject("photo"));
            murmur            = jsonObject.getString("murmur");
            murmurLink        = jsonObject.getString("murmur_link");
            date              = jsonObject.getString("date");
            time              = jsonObject.getInt("time");
            avgTemp           = jsonObject.getInt("avg_temp");
            minTemp           = jsonObject.getInt("min_temp");
            maxTemp           = jsonObject.getInt("max_temp");
            bodyFeelTemp      = jsonObject.getInt("body_feel_temp");
            bodyFeel          = jsonObject.getString("body_feel");
            weatherDescShort  = jsonObject.getString("weather_desc_short");
            weatherDescLong   = jsonObject.getString("weather_desc_long");
            final int wdCode  = jsonObject.getInt("weather_desc_code");
            // A negative or too-large code falls back to the unknown descriptor instead of
            // throwing ArrayIndexOutOfBoundsException.
            if (wdCode < 0 || wdCode >= weatherDescriptors.length) {
                weatherDescriptor = unknownWeatherDescriptor;
            } else {
                weatherDescriptor = weatherDescriptors[wdCode];
            }
            if (hasForecast) {
                final JSONArray tempForecastData = jsonObject.getJSONArray("temperature_data");
                temperatureForecasts = new ForecastTemperature[tempForecastData.length()];
                for (int i = 0; i < temperatureForecasts.length; i++) {
                    temperatureForecasts[i] = new ForecastTemperature(tempForecastData.getJSONObject(i));
                }
                final JSONArray weeklyForecastData = jsonObject.getJSONArray("weekly_data");
                weeklyForecasts = new ForecastWeather[weeklyForecastData.length()];
                for (int i = 0; i < weeklyForecasts.length; i++) {
                    weeklyForecasts[i] = new ForecastWeather(weeklyForecastData.getJSONObject(i));
                }
            } else {
                temperatureForecasts = new ForecastTemperature[0];
                weeklyForecasts = new ForecastWeather[0];
            }
            uvIndex           = jsonObject.getInt("uv");
            uvInfo            = jsonObject.getString("uv_info");
            // Colors are resolved immediately from resources, so a Context is required at parse
            // time. The stored value is an ARGB int, not a resource id.
            uvColor           = getColorForValue(context, uvThresholds, uvColors, uvIndex);
            uvRemind          = jsonObject.getBoolean("uv_remind");
            humidity          = jsonObject.getInt("humidity");
            pm25              = jsonObject.getInt("pm25");
            pm25Info          = jsonObject.getString("pm25_info");
            pm25Color         = getColorForValue(context, pm25Thresholds, pm25Colors, pm25);

            // PSI is optional: when absent, the value 0 and a fixed placeholder text are used, and
            // 0 still maps to the lowest PSI color and message.
            if (jsonObject.has("psi")) {
                psi               = jsonObject.getInt("psi");
                psiInfo           = jsonObject.getString("psi_info");
            } else {
                psi               = 0;
                psiInfo           = "無資料";
            }
            psiColor          = getColorForValue(context, psiThresholds, psiColors, psi);
            aqi               = jsonObject.getInt("aqi");
            aqiInfo           = jsonObject.getString("aqi_info");
            aqiColor          = getColorForValue(context, aqiThresholds, aqiColors, aqi);
            windDirInfo       = jsonObject.getInt("wind_dir_info");
            // The server sends wind speed as a string, so it is parsed with Integer.valueOf rather
            // than getInt.
            windSpeed         = Integer.valueOf(jsonObject.getString("wind_speed"));
            windDir           = jsonObject.getString("wind_dir");
            rainProb          = jsonObject.getString("rain_prob");
            sunRise           = jsonObject.getString("sun_rise");
            sunSet            = jsonObject.getString("sun_set");
            // rainfall_remind is required, and it must hold both the "prob" array and the
            // rain_remind_flag boolean.
            final JSONObject rainfallRemind = jsonObject.getJSONObject("rainfall_remind");
            JSONArray rainfallProbData = rainfallRemind.getJSONArray("prob");
            rainfallProbs = new RainfallProb[rainfallProbData.length()];
            for (int i = 0; i < rainfallProbs.length; i++) {
                rainfallProbs[i] = new RainfallProb(rainfallProbData.getJSONObject(i));
            }
            rainRemindFlag         = rainfallRemind.getBoolean("rain_remind_flag");
            // air_remind is optional: when the object is missing, the flag is false without
            // reading anything.
            airRemindFlag       = jsonObject.has("air_remind")
                                  && jsonObject.getJSONObject("air_remind").getBoolean("air_remind_flag");

            pm25Message = getMessageForValue(context, pm25Thresholds, pm25Messages, pm25);
            psiMessage  = getMessageForValue(context, psiThresholds, psiMessages, psi);
            aqiMessage  = getMessageForValue(context, aqiThresholds, aqiMessages, aqi);
            // Set last, so it is true only when every earlier step succeeded.
            parsed      = true;
        } catch (JSONException e) {
            Log.e("weather", e.toString());
        }
    }

    // unit 0: Celsius, 1: Fahrenheit
    public static String formatTemperature(int unit, int celsius) {
        // Example: 25 °C gives "25°" for unit 0. For unit 1, 25 × 1.8 + 32 = 77.0, which gives
        // "77°". Any other unit gives "--°".
        if (unit == 0) {
            return String.format(Locale.TAIWAN, "%d\u00b0", celsius);
        }
        if (unit == 1) {
            return String.format(Locale.TAIWAN, "%d\u00b0", (int) Math.round(celsius * 1.8 + 32.0));
        }
        return "--\u00b0";
    }

    // unit 0: m/s, 1: km/h, 2: knots, 3: mph
    public static int convertWindSpeed(int unit, int speed) {
        // Adding 0.5 before the int cast rounds non-negative results half up. Example for 10 m/s:
        // km/h 36.5 → 36, knots 19.94 → 19, mph 22.87 → 22. An unknown unit returns
        // Integer.MIN_VALUE.
        switch (unit) {
            case 0:
                return speed;
            case 1:
                return (int) (speed * 3.6 + 0.5);
            case 2:
                return (int) (speed * 1.943844 + 0.5);
            case 3:
                return (int) (speed * 2.236936 + 0.5);
            default:
                return Integer.MIN_VALUE;
        }
    }

    /**
     * Scans thresholds from the highest down and returns the color of the first one the value
     * reaches. Example for PM2.5 40: 71 and 54 fail, and 36 matches, so pm25Colors[1] is returned.
     * Only a value below the first threshold, which means a negative value here, reaches the -1
     * result. The two-argument getColor is used on API 23 and later, and the older one before
     * that.
     */
    private static int getColorForValue(Context context, int[] values, int[] colors, int value) {
        for (int i = values.length - 1; i >= 0; i--) {
            if (value >= values[i]) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return context.getResources().getColor(colors[i], null);
                } else {
                    //noinspection deprecation
                    return context.getResources().getColor(colors[i]);
                }
            }
        }
        return -1;
    }

    /**
     * Uses the same highest-first scan as getColorForValue, but returns a string resource. A
     * negative value gets the fixed fallback text.
     */
    private String getMessageForValue(Context context, int[] values, int[] messages, int value) {
        for (int i = values.length - 1; i >= 0; i--) {
            if (value >= values[i]) {
                return context.getResources().getString(messages[i]);
            }
        }
        return "資料擷取錯誤。";
    }

    /**
     * Caches the parsed sunrise and sunset times. They are not written to the Parcel, so a copy
     * made from a Parcel parses them again on first use.
     */
    private Date sunriseDate = null;
    private Date sunsetDate = null;
    /**
     * The answer is true whenever either time is missing or fails to parse, so such data shows day
     * icons. The comparisons are strict, so the exact sunrise or sunset instant counts as night. A
     * failed parse leaves the cache null, so the parse is tried again on the next call.
     */
    public boolean isDaytime(Date date) {
        if (sunriseDate == null && sunRise != null) {
            try {
                // sunRise and sunSet must be full "yyyy-MM-dd HH:mm:ss" strings. A bare time such
                // as "05:30" fails to parse and falls into the daytime default.
                sunriseDate = DATE_TIME_FORMAT.parse(sunRise);
            } catch (ParseException ignore) {}
        }
        if (sunsetDate == null && sunSet != null) {
            try {
                sunsetDate = DATE_TIME_FORMAT.parse(sunSet);
            } catch (ParseException ignore) {}
        }
        return (sunriseDate == null || sunsetDate == null) || (date.after(sunriseDate) && date.before(sunsetDate));
    }

    /**
     * weatherDescriptor is null only when parsing failed before weather_desc_code was read.
     * isDaytime selects the big day icon, otherwise the big night icon (alternateIcon).
     */
    public int getWeatherIcon(boolean isDaytime) {
        if (weatherDescriptor == null) {
            return R.drawable.ic_weather_none;
        }
        return isDaytime ? weatherDescriptor.icon : weatherDescriptor.alternateIcon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as single bytes, 1 or 0, and read back as non-zero. Every write
        // here must keep its position, because the Parcel constructor reads fields strictly in
        // this sequence.
        dest.writeByte((byte) (parsed ? 1 : 0));
        dest.writeByte((byte) (hasForecast ? 1 : 0));
        dest.writeString(county);
        dest.writeString(township);
        dest.writeParcelable(photo, flags);
        dest.writeString(murmur);
        dest.writeString(murmurLink);
        dest.writeString(date);
        dest.writeInt(time);
        dest.writeInt(avgTemp);
        dest.writeInt(minTemp);
        dest.writeInt(maxTemp);
        dest.writeInt(bodyFeelTemp);
        dest.writeString(bodyFeel);
        dest.writeString(weatherDescShort);
        dest.writeString(weatherDescLong);
        // Typed arrays store their length, so the empty forecast arrays from a response without
        // forecasts come back as empty arrays.
        dest.writeTypedArray(temperatureForecasts, flags);
        dest.writeTypedArray(weeklyForecasts, flags);
        dest.writeInt(uvIndex);
        dest.writeString(uvInfo);
        dest.writeInt(uvColor);
        dest.writeByte((byte) (uvRemind ? 1 : 0));
        dest.writeInt(humidity);
        dest.writeInt(pm25);
        dest.writeString(pm25Info);
        dest.writeInt(pm25Color);
        dest.writeInt(psi);
        dest.writeString(psiInfo);
        dest.writeInt(psiColor);
        dest.writeInt(aqi);
        dest.writeString(aqiInfo);
        dest.writeInt(aqiColor);
        dest.writeInt(windDirInfo);
        dest.writeInt(windSpeed);
        dest.writeString(windDir);
        dest.writeString(rainProb);
        dest.writeString(sunRise);
        dest.writeString(sunSet);
        dest.writeTypedArray(rainfallProbs, flags);
        dest.writeByte((byte) (rainRemindFlag ? 1 : 0));
        dest.writeByte((byte) (airRemindFlag ? 1 : 0));
        dest.writeString(pm25Message);
        dest.writeString(psiMessage);
        dest.writeString(aqiMessage);
        // The descriptor is written last and read last. Its own class must therefore be
        // Parcelable.
        dest.writeParcelable(weatherDescriptor, flags);
    }
    public static final Creator<Weather> CREATOR = new Creator<Weather>() {
        @Override
        public Weather createFromParcel(Parcel in) {
            return new Weather(in);
        }

        @Override
        public Weather[] newArray(int size) {
            return new Weather[size];
        }
    };
    /**
     * Rebuilds an instance without a Context or JSON. Colors and messages come from the stored
     * values instead of being recomputed.
     */
    protected Weather(Parcel in) {
        parsed            = in.readByte() != 0;
        hasForecast       = in.readByte() != 0;
        county            = in.readString();
        township          = in.readString();
        photo             = in.readParcelable(Photo.class.getClassLoader());
        murmur            = in.readString();
        murmurLink        = in.readString();
        date              = in.readString();
        time              = in.readInt();
        avgTemp           = in.readInt();
        minTemp           = in.readInt();
        maxTemp           = in.readInt();
        bodyFeelTemp      = in.readInt();
        bodyFeel          = in.readString();
        weatherDescShort  = in.readString();
        weatherDescLong   = in.readString();
        temperatureForecasts     = in.createTypedArray(ForecastTemperature.CREATOR);
        weeklyForecasts          = in.createTypedArray(ForecastWeather.CREATOR);
        uvIndex           = in.readInt();
        uvInfo            = in.readString();
        uvColor           = in.readInt();
        uvRemind          = in.readByte() != 0;
        humidity          = in.readInt();
        pm25              = in.readInt();
        pm25Info          = in.readString();
        pm25Color         = in.readInt();
        psi               = in.readInt();
        psiInfo           = in.readString();
        psiColor          = in.readInt();
        aqi               = in.readInt();
        aqiInfo           = in.readString();
        aqiColor          = in.readInt();
        windDirInfo       = in.readInt();
        windSpeed         = in.readInt();
        windDir           = in.readString();
        rainProb          = in.readString();
        sunRise           = in.readString();
        sunSet            = in.readString();
        rainfallProbs            = in.createTypedArray(RainfallProb.CREATOR);
        rainRemindFlag    = in.readByte() != 0;
        airRemindFlag     = in.readByte() != 0;
        pm25Message       = in.readString();
        psiMessage        = in.readString();
        aqiMessage        = in.readString();
        weatherDescriptor = in.readParcelable(WeatherDescriptor.class.getClassLoader());
    }
}
