/*
 * Fetches the stub server's daily weather for one township through the app's HTTP layer and checks
 * how Weather parses it. Array sizes, level colours and messages, reminder flags, the icon, a
 * Parcel round trip and fallbacks for changed or removed fields are checked in turn. One JSON
 * object is reused and changed step by step, so each later case inherits the earlier changes.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.gallatec.taiwansuperweather.app.Weather;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherParsingTest {
    @Test
    public void dailyWeatherIsParsedIntoLevelsIconsAndForecasts() throws Exception {
        TestSupport.host();
        Application app = RuntimeEnvironment.getApplication();
        // getJson waits up to 30 s for the reply and throws AssertionError if none arrives.
        JSONObject json = TestSupport.getJson("daily_weather_via_town?county=高雄市&township=前鎮區");
        Weather weather = new Weather(app, json);
        assertTrue(weather.parsed);
        assertEquals(8, weather.temperatureForecasts.length);
        assertEquals(7, weather.weeklyForecasts.length);
        assertEquals(4, weather.rainfallProbs.length);
        // uv 11, pm2.5 75 and aqi 210 each fall in the level that starts at or below them
        assertEquals(app.getColor(R.color.uv_lv4), weather.uvColor);
        assertEquals(app.getColor(R.color.pm25_lv3), weather.pm25Color);
        assertEquals(app.getColor(R.color.aqi_lv4), weather.aqiColor);
        assertEquals(app.getString(R.string.aqi_lv4_message), weather.aqiMessage);
        assertEquals("無資料", weather.psiInfo);
        assertEquals(6, weather.windSpeed);
        assertTrue(weather.rainRemindFlag && weather.airRemindFlag);
        assertEquals(Weather.weatherDescriptors[16].icon, weather.getWeatherIcon(true));

        // A copy passed through a Parcel keeps the UV reminder and its forecasts' icons.
        Parcel parcel = Parcel.obtain();
        weather.writeToParcel(parcel, 0);
        // Reading must start from position 0 again, or createFromParcel would begin at the end of
        // the written data.
        parcel.setDataPosition(0);
        Weather copy = Weather.CREATOR.createFromParcel(parcel);
        assertTrue(copy.uvRemind);
        assertEquals(weather.temperatureForecasts[0].getTemperature(true), copy.temperatureForecasts[0].getTemperature(true));
        assertEquals(weather.weeklyForecasts[0].getTemperature(false), copy.weeklyForecasts[0].getTemperature(false));

        // json.put returns the same object, so code 99 stays in json for the cases below; with it
        // the icon is ic_weather_big4.
        assertEquals(R.drawable.ic_weather_big4, new Weather(app, json.put("weather_desc_code", 99)).getWeatherIcon(true));
        json.remove("weekly_data");
        // Without weekly_data the weekly array is empty, and the other fields still parse.
        assertEquals(0, new Weather(app, json).weeklyForecasts.length);
        json.remove("sun_set");
        // Without sun_set the whole parse fails, so parsed is false.
        assertFalse(new Weather(app, json).parsed);
    }
}
