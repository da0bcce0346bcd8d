/*
 * Handles the reply to a daily weather request for one township. It ends the refresh indicator,
 * checks that the township at the captured position still holds the same WeatherHolder, then
 * parses the JSON into a Weather and stores it with the current time. On a good parse it sends a
 * special-alert request. That request's SpecialAlertCallback reads the controller, position and
 * holder back through this object's fields.
 */
package com.gallatec.taiwansuperweather;

import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.Weather;
import com.gallatec.taiwansuperweather.app.WeatherHolder;

import app.http.ApiRequest;
import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.ResponseCallback;

import java.util.Date;
import java.util.Locale;

class DailyWeatherCallback extends ResponseCallback {
    final MainScreenController controller;

    /**
     * Index into GlobalVariable.townships taken when the request was sent; -1 passes the bounds
     * check in onSuccess unchanged.
     */
    final int position;

    final WeatherHolder holder;

    final String dateText;

    DailyWeatherCallback(MainScreenController controller, int position, WeatherHolder holder, String date) {
        this.controller = controller;

        this.position = position;

        this.holder = holder;

        this.dateText = date;
    }

    @Override
    public void onSuccess(HttpRequest request, HttpResult result) {
        controller.activity.endTimedEvent("net", "update_main", "daily_weather_via_town");

        controller.endRefresh();

        if (!result.isJsonObject()) {
            controller.setMurmurWithClick("天氣資料更新失敗！請稍候再嘗試", null);
            return;
        }

        // the list may have changed while the request was running
        if (position != -1 && position >= GlobalVariable.townships.size()) return;

        // Compares against the holder captured at request time, so a result whose row was
        // reordered or replaced meanwhile is dropped.
        if (!GlobalVariable.getWeatherItem(position).equals(holder)) return;

        Weather weather = new Weather(controller.activity, result.getJsonObject());

        if (weather.parsed) {
            holder.setWeather(weather, new Date());

            // Other townships get their data stored silently; only the selected one is redrawn.
            if (position == GlobalVariable.selectedIndex) {
                controller.bindWeather(position, holder, true, false);
            }

            // load special alerts
            String url = String.format(
                    Locale.TAIWAN,
                    "special_weather_alert?county=%s&township=%s&date=%s&platform=Android&ver=%d",
                    weather.county, weather.township, dateText, 46
            );

            controller.activity.startTimedEvent("net", "update_main", "special_weather_alert");

            ApiRequest.init(controller.activity, "https://api.forecast-service.example/");
            ApiRequest.get(url).send(new SpecialAlertCallback(this));
        }
        else {
            if (position == GlobalVariable.selectedIndex) {
                controller.setMurmurWithClick("天氣資料更新失敗！請稍候再嘗試", null);
            }
        }
    }

    @Override
    public void onFailure(HttpRequest request, int statusCode, String message, HttpResult result) {
        controller.activity.endTimedEvent("net", "update_main", "daily_weather_via_town");

        controller.setMurmurWithClick("天氣資料更新失敗！請稍候再嘗試", null);

        controller.endRefresh();
    }
}
