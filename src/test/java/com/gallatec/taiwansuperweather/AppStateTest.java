package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.TownshipWithWeather;
import com.gallatec.taiwansuperweather.app.Weather;
import com.gallatec.taiwansuperweather.app.WeatherData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.http.ApiRequest;
import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.ResponseCallback;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.host();
        app = RuntimeEnvironment.getApplication();
        resetState();
    }

    private static void resetState() throws Exception {
        GlobalVariable.townships = new ArrayList<>();
        GlobalVariable.currentLocationData = new WeatherData();
        GlobalVariable.selectedIndex = -1;
        GlobalVariable.lastUpdated = null;
        StaticFields.clear(GlobalVariable.class, "configStore");
    }

    private Weather fetchWeather(String county, String township) {
        Weather[] weather = new Weather[1];
        ApiRequest.init(app, "https://api.forecast.example/");
        ApiRequest.get("daily_weather_via_town?county=" + county + "&township=" + township).send(new ResponseCallback() {
            @Override
            public void onSuccess(HttpRequest request, HttpResult result) {
                weather[0] = new Weather(app, result.getJsonObject());
            }

            @Override
            public void onFailure(HttpRequest request, int errorCode, String errorMessage, HttpResult result) {
            }
        });
        assertTrue(TestSupport.idleUntil(() -> weather[0] != null));
        return weather[0];
    }

    @Test
    public void savedStateComesBackOnTheNextStart() throws Exception {
        TownshipWithWeather home = new TownshipWithWeather("臺北市", "松山區");
        home.setWeather(fetchWeather("臺北市", "松山區"), new Date());
        GlobalVariable.townships.addAll(Arrays.asList(home, new TownshipWithWeather("高雄市", "前鎮區")));
        GlobalVariable.currentLocationData.setWeather(fetchWeather("新北市", "板橋區"), new Date());
        GlobalVariable.selectedIndex = 1;
        GlobalVariable.lastUpdated = new Date(1700000000000L);
        GlobalVariable.getConfigStore().lastUpdate = "臺北市";
        GlobalVariable.getConfigStore().colorTheme = 1;
        GlobalVariable.saveData(app);

        resetState();
        GlobalVariable.loadData(app);
        assertEquals(2, GlobalVariable.townships.size());
        assertEquals("前鎮區", GlobalVariable.townships.get(1).township);
        assertEquals(24, GlobalVariable.townships.get(0).weather.avgTemp);
        assertEquals("板橋區", GlobalVariable.currentLocationData.weather.township);
        assertEquals(1, GlobalVariable.selectedIndex);
        assertEquals(new Date(1700000000000L), GlobalVariable.lastUpdated);
        assertEquals("臺北市", GlobalVariable.getConfigStore().lastUpdate);
        assertEquals(1, GlobalVariable.getConfigStore().colorTheme);
    }

    @Test
    public void weatherFileOfAnotherListDoesNotSetTheSelection() throws Exception {
        File files = app.getFilesDir();
        GlobalVariable.townships.addAll(Arrays.asList(new TownshipWithWeather("臺北市", "松山區"),
                new TownshipWithWeather("臺北市", "中正區"), new TownshipWithWeather("新北市", "板橋區")));
        GlobalVariable.selectedIndex = 2;
        GlobalVariable.saveData(app);
        File threeTownships = new File(files, "dat3");
        Files.copy(new File(files, "dat").toPath(), threeTownships.toPath());
        GlobalVariable.townships.remove(2);
        GlobalVariable.selectedIndex = 1;
        GlobalVariable.saveData(app);
        Files.copy(threeTownships.toPath(), new File(files, "dat").toPath(), StandardCopyOption.REPLACE_EXISTING);

        resetState();
        GlobalVariable.loadData(app);
        assertEquals(2, GlobalVariable.townships.size());
        assertEquals(-1, GlobalVariable.selectedIndex);

        // a list of the first file format: two townships since renamed get their new names
        try (ObjectOutputStream loc = new ObjectOutputStream(new FileOutputStream(new File(files, "loc")))) {
            loc.writeInt(1);
            loc.writeInt(2);
            loc.writeUTF("苗栗縣");
            loc.writeUTF("頭份鎮");
            loc.writeUTF("彰化縣");
            loc.writeUTF("員林鎮");
        }
        assertTrue(new File(files, "dat").delete());
        resetState();
        GlobalVariable.loadData(app);
        assertEquals("頭份市", GlobalVariable.townships.get(0).township);
        assertEquals("員林市", GlobalVariable.townships.get(1).township);
    }

    @Test
    public void crashIsReportedAndPassedOn() {
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
            AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(7, new ComponentName(app, WeatherClockWidget.class));
            app.onCreate();
            assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("twSuperWeather_notify"));

            RuntimeException crash = new IllegalStateException("boom");
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), passedOn);
            Intent report = shadowOf(app).getNextStartedActivity();
            assertEquals(ErrorReportActivity.class.getName(), report.getComponent().getClassName());
            assertSame(crash, report.getSerializableExtra("exception"));
            assertEquals(Thread.currentThread().getName(), report.getStringExtra("thread"));
            assertTrue((report.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // with a clock widget placed, the widget service is restarted 3 s later
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
            assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 3000) < 1000);
            Intent restart = shadowOf(alarm.operation).getSavedIntent();
            assertEquals("taiwansuperweather.intent.action.START_SERVICE", restart.getAction());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
