/*
 * Handles the special-alert reply chained from a DailyWeatherCallback, using that callback's
 * controller, position and holder rather than its own copies. It repeats the same staleness checks
 * as the weather reply. It then turns each element of the JSON array into an Alert, stores the
 * array on the holder and refreshes the alert display only when the township is selected.
 */
package com.gallatec.taiwansuperweather;

import com.gallatec.taiwansuperweather.app.Alert;
import com.gallatec.taiwansuperweather.app.GlobalVariable;

import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;

class SpecialAlertCallback extends ResponseCallback {
    final DailyWeatherCallback dailyCallback;

    SpecialAlertCallback(DailyWeatherCallback callback) {
        this.dailyCallback = callback;
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, HttpResult httpResult) {
        dailyCallback.controller.activity.endTimedEvent("net", "update_main", "special_weather_alert");

        if (!httpResult.isJsonArray()) {
            dailyCallback.controller.setMurmurWithClick("警特報更新失敗！請稍候再嘗試", null);
            return;
        }

        // Same checks as DailyWeatherCallback, since the list can change again during this second
        // request.
        if (dailyCallback.position != -1 && dailyCallback.position >= GlobalVariable.townships.size()) return;
        if (!GlobalVariable.getWeatherItem(dailyCallback.position).equals(dailyCallback.holder)) return;

        try {
            JSONArray warnings = httpResult.getJsonArray();
            // An empty array gives a zero-length alerts array, which still replaces the holder's
            // earlier alerts.
            Alert[] alerts = new Alert[warnings.length()];
            for (int i = 0; i < alerts.length; i++) {
                alerts[i] = new Alert(warnings.getJSONObject(i));
            }
            dailyCallback.holder.setAlerts(alerts);

            if (dailyCallback.position == GlobalVariable.selectedIndex) {
                dailyCallback.controller.updateAlerts(dailyCallback.holder);
            }
        } catch (JSONException e) {
            // A parse error leaves the holder's earlier alerts unchanged and is only logged.
            dailyCallback.controller.activity.logError("special_weather_alert", e, false);
        }
    }

    @Override
    public void onFailure(HttpRequest httpRequest, int i, String s, HttpResult httpResult) {
        dailyCallback.controller.activity.endTimedEvent("net", "update_main", "special_weather_alert");

        // Unlike a non-array reply, a failed request only shows the message for the selected
        // township.
        if (dailyCallback.position == GlobalVariable.selectedIndex) {
            dailyCallback.controller.setMurmurWithClick("警特報更新失敗！請稍候再嘗試", null);
        }
    }
}
