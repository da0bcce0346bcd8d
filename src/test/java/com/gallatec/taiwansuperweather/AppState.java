/*
 * AppState gives each Robolectric test the static state of a fresh process. reset clears the
 * public fields directly and the private ones by reflection. places saves a list of places through
 * GlobalVariable.saveData, so screens load it as they would after a restart. Tests call reset in
 * setUp before places, because reset empties the township list.
 */
package com.gallatec.taiwansuperweather;

import android.util.SparseArray;

import androidx.core.content.FileProvider;

import com.gallatec.taiwansuperweather.adapter.ChannelAdapters;
import com.gallatec.taiwansuperweather.app.Alert;
import com.gallatec.taiwansuperweather.app.Channel;
import com.gallatec.taiwansuperweather.app.ChannelArticle;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.LocalLocationService;
import com.gallatec.taiwansuperweather.app.TownshipWithWeather;
import com.gallatec.taiwansuperweather.app.WakefulWidget;
import com.gallatec.taiwansuperweather.app.WeatherData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** Resets the app's static state, which Robolectric keeps between tests, and saves places. */
public final class AppState {
    private AppState() {
    }

    /**
     * The static state of a new process: no places, current location selected, default settings,
     * subscriptions and read marks not loaded, no location listeners, no clock widget state.
     */
    public static void reset() {
        GlobalVariable.townships.clear();
        GlobalVariable.selectedIndex = -1;
        GlobalVariable.lastUpdated = null;
        GlobalVariable.sharedBitmap = null;
        GlobalVariable.currentLocationData = new WeatherData();
        GlobalVariable.locationStatus = 0;
        ((List<?>) ReflectionHelpers.getStaticField(LocalLocationService.class, "pendingListeners")).clear();
        ReflectionHelpers.setStaticField(GlobalVariable.class, "configStore", null);
        ReflectionHelpers.setStaticField(Channel.class, "subscribedIds", null);
        ReflectionHelpers.setStaticField(ChannelArticle.class, "readIds", null);
        ReflectionHelpers.setStaticField(ChannelAdapters.class, "subscribeTask", null);
        ReflectionHelpers.setStaticField(Alert.class, "notifiedTimes", null);
        ReflectionHelpers.setStaticField(Alert.class, "readTimes", null);
        // Each listed WeatherClockWidget field is set to null by name. A renamed field makes
        // setStaticField throw, which fails the setUp of every test.
        for (String field : new String[]{"widgetStates", "nextUpdateTimes", "bitmapCache", "widgetRefresher",
                "timeTickReceiver", "locationStatus", "errorStatus", "handler"}) {
            ReflectionHelpers.setStaticField(WeatherClockWidget.class, field, null);
        }
        ReflectionHelpers.setStaticField(WeatherClockWidget.class, "locationDeadline", -1L);
        ReflectionHelpers.setStaticField(WeatherClockWidget.class, "temperatureUnit", -1);
        WeatherClockWidget.showDebugInfo = false;
        ((SparseArray<?>) ReflectionHelpers.getStaticField(WakefulWidget.class, "wakeLocks")).clear();
        // FileProvider keeps the data folder of the first test; Robolectric gives each test another.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Saves the given places ("臺北市", "松山區", ...) as the app does, the first one selected. */
    public static void places(String... countyTownship) {
        // Arguments come in county, township pairs, and an odd count throws
        // ArrayIndexOutOfBoundsException at the last i + 1. Example: four arguments add two
        // places, at i = 0 and i = 2.
        for (int i = 0; i < countyTownship.length; i += 2) {
            GlobalVariable.townships.add(new TownshipWithWeather(countyTownship[i], countyTownship[i + 1]));
        }
        GlobalVariable.selectedIndex = 0;
        // Saving writes the list and the selection to the app's files, so activities built
        // afterwards load these places.
        GlobalVariable.saveData(RuntimeEnvironment.getApplication());
    }
}
