package com.gallatec.taiwansuperweather;

import com.gallatec.taiwansuperweather.app.Alert;
import com.gallatec.taiwansuperweather.app.Channel;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.TownshipWithWeather;
import com.gallatec.taiwansuperweather.app.WeatherData;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Resets the app's static state, which Robolectric keeps between tests, and saves places. */
final class AppState {
    private AppState() {
    }

    /** Empty place list, current location selected, default settings, subscriptions and alert marks. */
    static void reset() throws Exception {
        GlobalVariable.townships.clear();
        GlobalVariable.selectedIndex = -1;
        GlobalVariable.lastUpdated = null;
        GlobalVariable.sharedBitmap = null;
        GlobalVariable.currentLocationData = new WeatherData();
        clear(GlobalVariable.class, "configStore");
        clear(Channel.class, "subscribedIds");
        clear(Alert.class, "notifiedTimes");
        clear(Alert.class, "readTimes");
    }

    /** Saves the given places ("臺北市", "松山區", ...) as the app does, the first one selected. */
    static void places(String... countyTownship) {
        for (int i = 0; i < countyTownship.length; i += 2) {
            GlobalVariable.townships.add(new TownshipWithWeather(countyTownship[i], countyTownship[i + 1]));
        }
        GlobalVariable.selectedIndex = 0;
        GlobalVariable.saveData(RuntimeEnvironment.getApplication());
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
