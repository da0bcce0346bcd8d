/*
 * Opens a single alert from a notification whose intent carries the alert's date and serial. On
 * resume it loads the alert cache and requests that day's alerts for the alert location. It looks
 * for the entry with the matching serial, marks it notified and shows its date, time, text and
 * area. An alert not dated today is shown in red as expired. Status messages replace the content
 * while loading and when the response is wrong, the request fails or no entry matches. The cache
 * is loaded in onResume and saved in onPause.
 */
package com.gallatec.taiwansuperweather;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.http.ApiRequest;
import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.ResponseCallback;

import com.gallatec.taiwansuperweather.app.Alert;
import com.gallatec.taiwansuperweather.app.FullscreenActivity;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.Weather;
import com.gallatec.taiwansuperweather.app.WidgetSettings;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class AlertFromNotifyActivity extends FullscreenActivity {
    /**
     * Clears the date and time rows to dashes and puts the message in the text area, so no old
     * alert details remain beside an error.
     */
    private void showStatus(String message) {
        ((TextView)findViewById(R.id.date)).setText("日期    ------");
        ((TextView)findViewById(R.id.time)).setText("時間    ------");
        ((TextView)findViewById(R.id.text)).setText(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_from_notify);

        if (GlobalVariable.sharedBitmap == null)
            ((ImageView)findViewById(R.id.bkg)).setImageResource(R.drawable.bg_default);
        else ((ImageView)findViewById(R.id.bkg)).setImageBitmap(GlobalVariable.sharedBitmap);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertFromNotifyActivity.this.finish();
                // Closing also opens the main screen instead of simply returning to whatever was
                // there before.
                AlertFromNotifyActivity.this.startActivity(new Intent(AlertFromNotifyActivity.this, MainActivity.class));
            }
        });
        findViewById(R.id.back).setVisibility(View.GONE);

        showStatus("資料載入中...");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with loadCache in onResume, so the notified mark set in loadAlert is written out
        // when the screen leaves the foreground.
        Alert.saveCache();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Alert.loadCache(this);

        Intent intent = getIntent();
        // Both extras must be present. They are removed once the request starts, so a later resume
        // with the same intent does not fetch the alert again.
        if (intent.hasExtra("serial") && intent.hasExtra("date")) {
            loadAlert(intent.getStringExtra("date"), intent.getLongExtra("serial", -1));
            intent.removeExtra("serial");
            intent.removeExtra("date");
        }
    }

    private void loadAlert(final String date, final long serial) {
        // Loads the stored data before the selected weather item and the configuration are read.
        GlobalVariable.loadData(this);
        Weather weather = GlobalVariable.getWeatherItem(GlobalVariable.selectedIndex).getWeather();
        WidgetSettings cfg = GlobalVariable.getConfigStore();
        // The alert location, whose alerts the notification came from, comes first. Without it
        // the selected place is used, and without a weather item a fixed county and township.
        String city      = !TextUtils.isEmpty(cfg.alertCounty) ? cfg.alertCounty : weather == null ? "臺北市" : weather.county;
        String township  = !TextUtils.isEmpty(cfg.alertTownship) ? cfg.alertTownship : weather == null ? "松山區" : weather.township;
        String url = String.format(Locale.TAIWAN, "special_weather_alert?county=%s&township=%s&date=%s&platform=Android&ver=%d", city, township, date, 46);

        ApiRequest.init(this, "https://api.backend.example/");
        // The timed event is ended in both the success and the failure callback.
        startTimedEvent("net", "notify_get_alert", "special_weather_alert");
        ApiRequest.get(url).send(new ResponseCallback() {
            @Override
            public void onSuccess(HttpRequest request, HttpResult result) {
                endTimedEvent("net", "notify_get_alert", "special_weather_alert");

                if (!result.isJsonArray()) {
                    showStatus("警特報資料錯誤！");
                    return;
                }

                try {
                    JSONArray jsonArray = result.getJsonArray();
                    boolean found = false;

                    // Every element is parsed. If more than one shares the serial, each is marked
                    // and shown, and the last one stays on screen.
                    Alert[] alerts = new Alert[jsonArray.length()];
                    for (int i = 0; i < alerts.length; i++) {
                        alerts[i] = new Alert(jsonArray.getJSONObject(i));

                        if (alerts[i].serial == serial) {
                            Alert.markNotified(alerts[i], System.currentTimeMillis());
                            showAlert(alerts[i]);
                            found = true;
                        }
                    }

                    if (!found) showStatus("此則警特報已過期！");
                } catch (JSONException e) {
                    // A malformed element stops the loop at that point, and the format error
                    // replaces the content.
                    logError("special_weather_alert", e, false);
                    showStatus("警特報資料格式錯誤！");
                }
            }

            @Override
            public void onFailure(HttpRequest request, int code, String msg, HttpResult result) {
                endTimedEvent("net", "notify_get_alert", "special_weather_alert");

                showStatus("警特報更新失敗！");
                // The dialog receives the failed request and this same callback.
                ApiRequest.showNetworkErrorDialog(AlertFromNotifyActivity.this, request, this, false);
            }
        });
    }

    private void showAlert(Alert alert) {
        // An alert not dated today counts as expired
        boolean expired = true;
        try {
            // If the date does not parse, expired stays true and the alert is shown as expired.
            Date d = Alert.dateFormat.parse(alert.date);
            Calendar date = Calendar.getInstance();
            date.setTime(d);

            Calendar today = Calendar.getInstance();
            // Compares year, month and day in the device's default calendar. An alert dated
            // yesterday differs in day, so it is expired.
            expired = today.get(Calendar.YEAR) != date.get(Calendar.YEAR) || today.get(Calendar.MONTH) != date.get(Calendar.MONTH) || today.get(Calendar.DAY_OF_MONTH) != date.get(Calendar.DAY_OF_MONTH);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (expired) {
            ((TextView)findViewById(R.id.date)).setTextColor(0xffff0000);
            ((TextView)findViewById(R.id.time)).setTextColor(0xffff0000);
            ((TextView)findViewById(R.id.date)).setText(String.format(Locale.TAIWAN, "日期    %s (已過期)", alert.date));
            ((TextView)findViewById(R.id.time)).setText(String.format(Locale.TAIWAN, "時間    %s", alert.time));
        } else {
            ((TextView)findViewById(R.id.date)).setText(String.format(Locale.TAIWAN, "日期    %s", alert.date));
            ((TextView)findViewById(R.id.time)).setText(String.format(Locale.TAIWAN, "時間    %s", alert.time));
        }

        // When an area is present, it follows the content after a blank line.
        if (TextUtils.isEmpty(alert.area))
            ((TextView)findViewById(R.id.text)).setText(alert.content);
        else ((TextView)findViewById(R.id.text)).setText(String.format(Locale.TAIWAN, "%s\n\n地區:%s", alert.content, alert.area));
    }
}
