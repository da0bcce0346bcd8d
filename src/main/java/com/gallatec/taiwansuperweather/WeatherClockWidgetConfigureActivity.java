/*
 * Lets the user configure one clock widget: a 12- or 24-hour clock, a background from two mutually
 * exclusive radio groups, and a location from the townships in GlobalVariable. onCreate loads
 * saved or default ClockWidgetSettings into the radio buttons and only then attaches listeners,
 * which write each choice into that settings object. onResume rebuilds the location options every
 * time. The OK button saves the settings, clears and redraws the widget, and returns RESULT_OK
 * with the widget ID to the caller.
 */
package com.gallatec.taiwansuperweather;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.TownshipWithWeather;
import com.gallatec.taiwansuperweather.widget.RobotoRadioButton;

public class WeatherClockWidgetConfigureActivity extends Activity {
    private RadioGroup hourFormatGroup;             //時間顯示格式選項
    private RadioGroup backgroundGroup;             //背景選項
    private RadioGroup colorGroup;                  //背景選項 (與 backgroundGroup 互斥)
    private RadioGroup locationGroup;               //縣市選項

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no ID. Settings then start from
     * defaults, and that same ID is what the OK button saves and returns.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private ClockWidgetSettings settings;           //暫存新設定值

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so that leaving the screen by back or by any other path reports a cancelled
        // configuration. Only the OK button replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.weather_clock_widget_configure);
        //get views
        hourFormatGroup = (RadioGroup) findViewById(R.id.group1);       //時間顯示格式選項
        backgroundGroup = (RadioGroup) findViewById(R.id.group2);       //背景選項
        colorGroup = (RadioGroup) findViewById(R.id.group3);            //背景選項 (與 backgroundGroup 互斥)
        locationGroup = (RadioGroup) findViewById(R.id.group4);         //縣市選項
        //get appWidgetId from intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If the extra is absent, widgetId stays INVALID_APPWIDGET_ID.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // A valid ID loads that widget's saved settings. Otherwise a fresh ClockWidgetSettings
        // supplies the defaults.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            settings = new ClockWidgetSettings(this);
        else
            settings = ClockWidgetSettings.loadSettings(this, widgetId);
        //時間顯示格式選項 (0: 12小時制, 1: 24小時制)
        switch (settings.clockType) {
            case 0:
                hourFormatGroup.check(R.id.option_t12);
                break;
            case 1:
                hourFormatGroup.check(R.id.option_t24);
                break;
        }
        //背景選項
        switch (settings.backgroundRes) {
            // For the four values handled here, the two dark backgrounds map to backgroundGroup
            // and the light and transparent ones map to colorGroup, so exactly one of the two
            // groups starts checked. An unhandled value leaves both groups unchecked.
            case R.drawable.bg_widget_black:
                backgroundGroup.check(R.id.option1);
                break;
            case R.color.black_75:
                backgroundGroup.check(R.id.option2);
                break;
            case R.color.white_85:
                colorGroup.check(R.id.option3);
                break;
            case android.R.color.transparent:
                colorGroup.check(R.id.option4);
                break;
        }

        //set listener
        hourFormatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.option_t12:
                        settings.clockType = 0;
                        break;
                    case R.id.option_t24:
                        settings.clockType = 1;
                        break;
                }
            }
        });
        // Listeners are attached only after the initial checks above, so restoring the saved state
        // neither writes to settings nor clears the other group.
        backgroundGroup.setOnCheckedChangeListener(backgroundListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // -1 is reported when the group is cleared. It carries no choice and must not
                // change settings.
                if (checkedId == -1)
                    return;
                // The other group's listener is detached while that group is cleared, so its
                // handler does not run and clear this group in turn, and is then reattached.
                // colorListener is still null when this listener is built, but it is assigned just
                // below, before any user click can arrive.
                colorGroup.setOnCheckedChangeListener(null);
                colorGroup.clearCheck();
                colorGroup.setOnCheckedChangeListener(colorListener);
                switch (checkedId) {
                    case R.id.option1:
                        settings.backgroundRes = R.drawable.bg_widget_black;
                        break;
                    case R.id.option2:
                        settings.backgroundRes = R.color.black_75;
                        break;
                }
            }
        });
        // Mirror image of the background listener: choosing white or transparent clears
        // backgroundGroup in the same way and stores the matching resource.
        colorGroup.setOnCheckedChangeListener(colorListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == -1)
                    return;
                backgroundGroup.setOnCheckedChangeListener(null);
                backgroundGroup.clearCheck();
                backgroundGroup.setOnCheckedChangeListener(backgroundListener);
                switch (checkedId) {
                    case R.id.option3:
                        settings.backgroundRes = R.color.white_85;
                        break;
                    case R.id.option4:
                        settings.backgroundRes = android.R.color.transparent;
                        break;
                }
            }
        });

        // The new settings are saved before the widget's stored state is removed and the widget is
        // updated. The result intent carries the widget ID, which a widget host expects back from
        // a configuration activity.
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("clockwidget", "setting");
                //save settings
                ClockWidgetSettings.saveSettings(WeatherClockWidgetConfigureActivity.this, widgetId, settings);
                //clean and refresh widget
                WeatherClockWidget.removeWidgetState(widgetId);
                WeatherClockWidget.updateWidget(WeatherClockWidgetConfigureActivity.this, widgetId, true, true);
                //reply to calling activity
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });


    }

    /**
     * Kept as fields so that each group's listener can reattach the other group's listener after
     * clearing it.
     */
    RadioGroup.OnCheckedChangeListener backgroundListener, colorListener;

    @Override
    protected void onResume() {
        super.onResume();
        // GlobalVariable is loaded before its townships list is read below.
        GlobalVariable.loadData(this);
        // location0 is checked while no listener is attached. This leaves the saved county and
        // township intact so the loop below can reselect them.
        locationGroup.setOnCheckedChangeListener(null);
        locationGroup.check(R.id.location0);
        locationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // location0 sets county, township and display name to null, so no township is
                // chosen. Any other button's tag holds its index into GlobalVariable.townships,
                // and all three values are copied from that entry.
                if (checkedId == R.id.location0) {
                    settings.county = null;
                    settings.township = null;
                    settings.displayName = null;
                } else {
                    View radioButton = group.findViewById(checkedId);
                    int itemPos = (Integer) radioButton.getTag();
                    TownshipWithWeather township = GlobalVariable.townships.get(itemPos);
                    settings.county = township.county;
                    settings.township = township.township;
                    settings.displayName = township.description;
                }
            }
        });
        // Declared outside the loops, so the hiding loop continues from the first unused slot.
        int index = 0;
        //加入選項
        for (; index < GlobalVariable.townships.size(); index++) {
            TownshipWithWeather township = GlobalVariable.townships.get(index);
            //讓radioGroup顯示選項
            View view = locationGroup.getChildAt((index + 1) * 2); //+1是因為 經緯度選項 + 間距
            view.setVisibility(View.VISIBLE);
            //取出選項,放進名字,並顯示
            RobotoRadioButton button = (RobotoRadioButton) locationGroup.getChildAt((index + 1) * 2 + 1);
            button.setText(township.description);
            button.setVisibility(View.VISIBLE);
            button.setTag(index);

            // The saved township is reselected by matching both county and township. The listener
            // is attached by now, so this also rewrites settings from the list entry, including
            // its current description as the display name.
            if (settings.county != null && settings.county.equals(township.county)
                    && settings.township != null && settings.township.equals(township.township)) {
                //設定目前保留的選項
                locationGroup.check(button.getId());
            }

        }
        //多餘的選項,隱藏
        for (; index < 5; index++) {
            // The layout holds slots for five townships, and slots past the end of the list are
            // hidden with GONE so they take no space. With three townships, index runs through 3
            // and 4, hiding children 8 to 11.
            View view = locationGroup.getChildAt((index + 1) * 2); //+1是因為 經緯度選項 + 間距
            view.setVisibility(View.GONE);
            View text = locationGroup.getChildAt((index + 1) * 2 + 1);
            text.setVisibility(View.GONE);
        }
    }
}
