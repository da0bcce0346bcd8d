/*
 * Drives MainActivity through Robolectric against the stub weather server and checks what the
 * dashboard binds: the location lookup, township weather, alerts, multi-city temperatures,
 * reminder popups, pull-to-refresh, swipe scrolling and saving on pause. Each test seeds saved
 * places through AppState and a device position through PlayServices, then calls open(), which
 * sets the activity up and then runs the location service. Replies arrive asynchronously, so tests
 * wait with TestSupport.idleUntil before asserting on views. The server's request log shows which
 * endpoints were hit, and its failing set makes chosen endpoints fail. GlobalVariable keeps static
 * state across activities, which is why each test starts from a reset.
 */
package com.gallatec.taiwansuperweather;

import static com.gallatec.taiwansuperweather.TestSupport.nextStarted;
import static com.gallatec.taiwansuperweather.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.Weather;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import playservices.PlayServices;
import weatherapi.StubApiServer;

/** The weather dashboard: MainActivity with MainScreenController, fed by the stub API server. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Stub returned by TestSupport.host(); requests logs each request line in order, and failing
     * names endpoints whose replies fail.
     */
    private StubApiServer server;

    @Before
    public void setUp() throws Exception {
        // Host comes first so the app's requests have a server; the reset then clears static
        // GlobalVariable state an earlier test left, and location is granted so the
        // current-location path runs unless a test denies it itself.
        server = TestSupport.host();
        AppState.reset();
        TestSupport.grantLocation();
    }

    /** Opens the dashboard as SplashActivity does and runs the location service it starts, as the device would. */
    static ActivityController<MainActivity> open(Intent extras) {
        // The extras carry county and township: "-1" for both selects the current location
        // (selectedIndex -1), and a saved place's names select that place's index, as the tests
        // below assert.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (extras != null) intent.putExtras(extras);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs only after setup() so the service the activity starts during setup is processed;
        // without it the current-location path never receives a position.
        TestSupport.runLocationService();
        return controller;
    }

    private boolean requested(String path) {
        // Substring match, so a path with the start of its query matches whatever method or
        // further parameters the logged line holds.
        return server.requests.stream().anyMatch(r -> r.contains(path));
    }

    private static MainScreenController views(MainActivity activity) {
        // Reads the private field "views" by reflection; renaming that field fails these tests at
        // run time, not at compile time.
        return ReflectionHelpers.getField(activity, "views");
    }

    @Test
    public void currentLocationWeatherAndAlerts() throws Exception {
        PlayServices.locate(25.0503, 121.5774);
        AppState.places("臺北市", "中正區");
        // as a notification for the current location opens it
        MainActivity main = open(new Intent().putExtra("county", "-1").putExtra("township", "-1")).get();
        assertEquals(-1, GlobalVariable.selectedIndex);
        // The notify reminder becoming visible is the signal that the first round of replies has
        // been bound.
        assertTrue(TestSupport.idleUntil(() -> main.findViewById(R.id.remind_notify).getVisibility() == View.VISIBLE));
        // The coordinates are sent with three decimals: 25.0503 becomes 25.050 and 121.5774
        // becomes 121.577.
        assertTrue(server.requests.contains("GET /get_location_from_latlng?lat=25.050&lng=121.577&platform=Android"));
        // The township here differs from the saved place 中正區: for the current location it comes
        // from the location lookup's reply, not the saved list.
        assertTrue(requested("/daily_weather_via_town?county=%E8%87%BA%E5%8C%97%E5%B8%82&township=%E6%9D%BE%E5%B1%B1%E5%8D%80"));
        assertTrue(requested("/special_weather_alert?county=%E8%87%BA%E5%8C%97%E5%B8%82"));
        assertTrue(server.requests.contains("POST /get_multicity_temperature"));
        assertEquals("臺北市 松山區", text(main, R.id.location));
        assertEquals(View.VISIBLE, main.findViewById(R.id.gps).getVisibility());
        assertEquals("24°", text(main, R.id.temp_current));
        assertEquals("21°", text(main, R.id.temp_low));
        assertEquals("28°", text(main, R.id.temp_high));
        assertEquals("晴時多雲", text(main, R.id.weather_current_text));
        assertEquals("晴時多雲，氣溫24度", text(main, R.id.murmur));
        assertEquals("72%", text(main.findViewById(R.id.humidity), R.id.value));
        assertEquals("20%", text(main.findViewById(R.id.rain), R.id.value));
        assertEquals("體感溫度 24°", text(main, R.id.temp_feel));
        // The icon may carry an "n" depending on the time of day, so a pattern is matched instead
        // of one name.
        assertTrue(icon(main.findViewById(R.id.weather_current)).matches("ic_weather_n?big1"));
        ViewGroup week = (ViewGroup) ((ViewGroup) main.findViewById(R.id.bottom_panel_2)).getChildAt(1);
        // Today's short weekday in the Taiwan locale is computed at run time, so the assertion
        // holds on any date.
        assertEquals(new SimpleDateFormat("EEE", Locale.TAIWAN).format(new Date()), text(week.getChildAt(0), R.id.week_day));
        assertEquals("28°", text(week.getChildAt(0), R.id.week_temp_high));
        assertEquals("ic_weather_small1", icon(week.getChildAt(0).findViewById(R.id.week_weather)));
        assertEquals("20°", text(week.getChildAt(1), R.id.week_temp_low));
        assertEquals("ic_weather_small2", icon(week.getChildAt(1).findViewById(R.id.week_weather)));
        assertEquals("高量級", text(main.findViewById(R.id.uv), R.id.value));
        assertEquals("普通", text(main.findViewById(R.id.pm25), R.id.value));
        assertEquals("52", text(main.findViewById(R.id.air), R.id.icon));
        assertEquals("3", text(main.findViewById(R.id.wind), R.id.value));
        assertEquals("m/s", text(main.findViewById(R.id.wind), R.id.unit));
        assertEquals("06:30", text(main.findViewById(R.id.sun), R.id.value1));
        assertEquals("17:10", text(main.findViewById(R.id.sun), R.id.value2));
        // the hourly chart: 8 slots from today on
        List<String> drawn = chartTexts(main, 900);
        assertEquals("今天", drawn.get(0));
        assertEquals(8, drawn.stream().filter(t -> t.matches("\\d\\d:00")).count());
        // the place's photo is the header, with its photographer
        assertTrue(TestSupport.idleUntil(() -> text(main, R.id.image_desc).equals("臺北市松山區街景")));
        assertEquals("Photo By 攝影社", text(main, R.id.photographer));
        // Alpha 255 means the header image is fully shown, not left mid-fade.
        assertEquals(255, ((ImageView) main.findViewById(R.id.bkg1)).getImageAlpha());
        assertEquals(2, GlobalVariable.currentLocationData.getAlerts().length);
        // nothing to remind of in 松山區
        assertEquals(View.GONE, main.findViewById(R.id.remind_rain).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.remind_air).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.remind_uv).getVisibility());

        main.findViewById(R.id.murmur).performClick();
        assertEquals("https://weather.example/松山區", nextStarted(main).getDataString());

        // left with its weather saved two minutes ago, opened again in 高雄: the saved weather is not taken as fresh
        GlobalVariable.currentLocationData.updateTime = new Date(System.currentTimeMillis() - 2 * 60 * 1000);
        GlobalVariable.saveData(RuntimeEnvironment.getApplication());
        PlayServices.locate(22.59, 120.31);
        MainActivity again = open(new Intent().putExtra("county", "-1").putExtra("township", "-1")).get();
        assertTrue(TestSupport.idleUntil(() -> text(again, R.id.location).equals("高雄市 前鎮區")));
    }

    private static String icon(View image) {
        return image.getResources().getResourceEntryName(Shadows.shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void savedTownshipAndListTemperatures() throws Exception {
        // Value 2 selects knots; the wind card then reads 10 with unit 節 instead of m/s.
        GlobalVariable.getConfigStore().windSpeedUnit = 2; // wind in knots
        AppState.places("臺北市", "中正區", "新北市", "板橋區");
        ActivityController<MainActivity> controller = open(new Intent().putExtra("county", "新北市").putExtra("township", "板橋區"));
        MainActivity main = controller.get();
        // Index 1 because 板橋區 is the second saved place.
        assertEquals(1, GlobalVariable.selectedIndex);
        // lastUpdated is only read as non-null here, and the wait needs it together with the bound
        // location name.
        assertTrue(TestSupport.idleUntil(() -> GlobalVariable.lastUpdated != null && text(main, R.id.location).equals("新北市 板橋區")));
        assertTrue(requested("/daily_weather_via_town?county=%E6%96%B0%E5%8C%97%E5%B8%82&township=%E6%9D%BF%E6%A9%8B%E5%8D%80"));
        assertTrue(server.requests.contains("POST /get_multicity_temperature"));
        assertEquals("23°", text(main, R.id.temp_current));
        // the current-location row keeps its own temperature, none yet
        assertEquals("--°", text(views(main).currentCityRow, R.id.temp_current));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.gps).getVisibility());
        assertEquals("10", text(main.findViewById(R.id.wind), R.id.value));
        assertEquals("節", text(main.findViewById(R.id.wind), R.id.unit));
        // the place list shows the temperatures of get_multicity_temperature
        ListView list = main.findViewById(R.id.list);
        // Adapter positions run one ahead of the saved places' order: position 1 is the first
        // place here, as position 2 is the second in townshipTheServerDoesNotKnow.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        assertEquals("臺北市 中正區", text(row, R.id.location));
        assertEquals("25°", text(row, R.id.temp_current));
        // back within a minute: the saved weather is shown without asking again
        controller.pause().stop().restart().resume();
        assertEquals(1, GlobalVariable.selectedIndex);
        assertEquals("23°", text(main, R.id.temp_current));
        assertEquals(1, server.requests.stream().filter(r -> r.contains("daily_weather_via_town")).count());
        // the current-location row above the list selects where the device is
        PlayServices.locate(25.05, 121.577);
        // The service runs before the click so the new position is ready when the row asks for it.
        TestSupport.runLocationService();
        views(main).currentCityRow.performClick();
        assertEquals(-1, GlobalVariable.selectedIndex);
        // A waiting text replaces the place name at once, before the lookup reply arrives.
        assertEquals("定位中請稍候", text(main, R.id.location));
        assertTrue(TestSupport.idleUntil(() -> text(main, R.id.location).equals("臺北市 松山區")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.gps).getVisibility());
        assertEquals("24°", text(main, R.id.temp_current));
        // The row now carries the located temperature, matching the header.
        assertEquals("24°", text(views(main).currentCityRow, R.id.temp_current));
    }

    @Test
    public void remindPopups() throws Exception {
        AppState.places("新北市", "板橋區");
        MainActivity main = open(null).get();
        MainScreenController views = views(main);
        // The rain popup is only built once the weather arrives, so the test waits for it to
        // exist.
        assertTrue(TestSupport.idleUntil(() -> views.rainPopup != null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.remind_rain).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.remind_air).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.remind_uv).getVisibility());
        // rain: the coming hours' probabilities
        main.findViewById(R.id.remind_rain).performClick();
        assertTrue(views.rainPopup.isShowing());
        assertEquals(View.VISIBLE, views.maskView.getVisibility());
        ListView probs = (ListView) views.rainPopup.getContentView();
        // Five adapter rows; position 1 is read for the first probability, 80% in the stub's data.
        assertEquals(5, probs.getAdapter().getCount());
        View first = probs.getAdapter().getView(1, null, probs);
        assertEquals("80%", text(first, R.id.prob));
        // The back key is consumed (true) while a popup is open, and closes it instead of leaving
        // the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(views.rainPopup.isShowing());
        // air: AQI 160 is above 100, so the AQI card is the one shown
        main.findViewById(R.id.remind_air).performClick();
        // The air popup holds an AQI and a PM2.5 card; only one description is visible at a time,
        // and a click on a card swaps which.
        View air = views.maskPopup.getContentView();
        assertEquals("160", text(air.findViewById(R.id.aqi), R.id.value1));
        assertEquals("60", text(air.findViewById(R.id.pm25), R.id.value1));
        assertEquals(View.VISIBLE, air.findViewById(R.id.desc2).getVisibility());
        assertEquals(View.INVISIBLE, air.findViewById(R.id.desc1).getVisibility());
        air.findViewById(R.id.pm25).performClick();
        assertEquals(View.VISIBLE, air.findViewById(R.id.desc1).getVisibility());
        assertEquals(View.INVISIBLE, air.findViewById(R.id.desc2).getVisibility());
    }

    @Test
    public void uvPopupWithWeeklyForecast() throws Exception {
        AppState.places("高雄市", "前鎮區");
        MainActivity main = open(null).get();
        MainScreenController views = views(main);
        // Two waits: the popup exists after the weather arrives, but its daily rows fill only
        // after the separate uv_weekly reply.
        assertTrue(TestSupport.idleUntil(() -> views.uvPopup != null));
        View uv = views.uvPopup.getContentView();
        assertTrue(TestSupport.idleUntil(() -> text(uv.findViewById(R.id.day6), R.id.item_value).length() > 0));
        // The township query carries platform=android in lower case, unlike the location lookup's
        // platform=Android.
        assertTrue(requested("/uv_weekly?") && requested("county=%E9%AB%98%E9%9B%84%E5%B8%82&township=%E5%89%8D%E9%8E%AE%E5%8D%80&platform=android"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.remind_uv).getVisibility());
        main.findViewById(R.id.remind_uv).performClick();
        assertTrue(views.uvPopup.isShowing());
        assertEquals("11", text(uv, R.id.btn1_value));
        assertEquals("過量級", text(uv, R.id.btn1_text));
        // uv_weekly gives 10, 11, 12, 10, ...: very high, then extreme
        assertEquals("10", text(uv.findViewById(R.id.day1), R.id.item_value));
        assertEquals("過量級", text(uv.findViewById(R.id.day1), R.id.item_text));
        assertEquals("20分鐘內", text(uv.findViewById(R.id.day1), R.id.item_time));
        assertEquals("危險級", text(uv.findViewById(R.id.day2), R.id.item_text));
        // The tabs swap which content panel is visible, leaving the other invisible rather than
        // gone.
        uv.findViewById(R.id.tab2).performClick();
        assertEquals(View.VISIBLE, uv.findViewById(R.id.content2).getVisibility());
        assertEquals(View.INVISIBLE, uv.findViewById(R.id.content1).getVisibility());
    }

    @Test
    public void failuresShowInTheMurmurLine() throws Exception {
        PlayServices.locate(25.05, 121.577);
        // Each later open fails exactly one endpoint, adding the next and removing the previous,
        // so every murmur message is checked on its own: location, then weather, then alerts.
        server.failing.add("get_location_from_latlng");
        MainActivity first = open(null).get();
        assertTrue(TestSupport.idleUntil(() -> text(first, R.id.murmur).equals("定位伺服器忙碌中，請稍候再嘗試")));
        server.failing.add("daily_weather_via_town");
        server.failing.remove("get_location_from_latlng");
        MainActivity second = open(null).get();
        assertTrue(TestSupport.idleUntil(() -> text(second, R.id.murmur).equals("天氣資料更新失敗！請稍候再嘗試")));
        server.failing.add("special_weather_alert");
        server.failing.remove("daily_weather_via_town");
        MainActivity third = open(null).get();
        assertTrue(TestSupport.idleUntil(() -> text(third, R.id.murmur).equals("警特報更新失敗！請稍候再嘗試")));
        // without the location permission the line leads to the location settings
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Clears the saved update time so the fourth open does not bind the earlier weather as
        // fresh.
        GlobalVariable.currentLocationData.updateTime = null;
        MainActivity fourth = open(null).get();
        assertTrue(TestSupport.idleUntil(() -> text(fourth, R.id.murmur).equals("請開啟定位服務。點我設定")));
        fourth.findViewById(R.id.murmur).performClick();
        // Clicking the murmur line then opens the system location settings.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(fourth).getAction());
    }

    @Test
    public void townshipTheServerDoesNotKnow() throws Exception {
        // The first saved township is one the stub has no weather for, so the selected place fails
        // while the second place still gets its list temperature.
        AppState.places("金門縣", "金城鎮", "臺北市", "中正區");
        MainActivity main = open(null).get();
        assertTrue(TestSupport.idleUntil(() -> text(main, R.id.murmur).equals("天氣資料更新失敗！請稍候再嘗試")));
        // its empty entry in get_multicity_temperature leaves the other place's temperature shown
        assertTrue(TestSupport.idleUntil(() -> GlobalVariable.lastUpdated != null));
        ListView list = main.findViewById(R.id.list);
        assertEquals("25°", text(list.getAdapter().getView(2, null, list), R.id.temp_current));
    }

    @Test
    public void searchIsRefusedWithFivePlaces() throws Exception {
        // Five saved places; with these the search button does not open a search screen.
        AppState.places("臺北市", "中正區", "臺北市", "松山區", "新北市", "板橋區", "臺中市", "西屯區", "高雄市", "前鎮區");
        MainActivity main = open(null).get();
        main.findViewById(R.id.search).performClick();
        // a survey popup shows instead of the search
        View survey = null;
        // The survey is a window added to the window manager, found as the view holding option1.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
            if (v.findViewById(R.id.option1) != null) survey = v;
        }
        survey.findViewById(R.id.option2).performClick();
        assertEquals("謝謝您的回饋", ShadowToast.getTextOfLatestToast());
        // Choosing an option thanks the user by toast and detaches the survey window.
        assertFalse(survey.isAttachedToWindow());
        // The main looper is idled so any delayed start would show before the null check.
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pullDownRefreshes() throws Exception {
        AppState.places("臺北市", "中正區");
        MainActivity main = open(null).get();
        assertTrue(TestSupport.idleUntil(() -> text(main, R.id.location).equals("臺北市 中正區")
                && main.findViewById(R.id.loading_progress).getVisibility() == View.GONE));
        // weather older than a minute is fetched again on refresh
        GlobalVariable.townships.get(0).updateTime = new Date(System.currentTimeMillis() - 120000);
        int before = server.requests.size();
        View top = main.findViewById(R.id.top_panel);
        // a short pull (30px, under 60dp) started low on the panel moves the header only
        drag(top, 100, 112, 130);
        assertEquals(30f, top.getTranslationY(), 0.5f);
        assertEquals(View.GONE, main.findViewById(R.id.loading_progress).getVisibility());
        release(top, 130);
        // After release the header animates back, so the test waits for translation 0.
        assertTrue(TestSupport.idleUntil(() -> top.getTranslationY() == 0));
        // a long pull refreshes
        drag(top, 100, 112, 140, 180);
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading_progress).getVisibility());
        // skip(before) limits the check to requests made after the pull.
        assertTrue(TestSupport.idleUntil(() -> server.requests.stream().skip(before).anyMatch(r -> r.contains("daily_weather_via_town"))));
        release(top, 180);
    }

    @Test
    public void withoutForecastsTheChartShowsDashesAndASteadySwipeScrollsToTheList() throws Exception {
        AppState.places("臺北市", "松山區");
        // weather as the server sends it without forecasts, saved a moment ago: bound without asking
        GlobalVariable.townships.get(0).setWeather(new Weather(RuntimeEnvironment.getApplication(), TestSupport.getJson(
                "daily_weather_via_town?county=臺北市&township=松山區&get_full_data=0")), new Date());
        GlobalVariable.saveData(RuntimeEnvironment.getApplication());
        MainActivity main = open(null).get();
        assertEquals("24°", text(main, R.id.temp_current));
        List<String> drawn = chartTexts(main, 1000);
        // Without forecasts the chart's first text is dashes instead of 今天.
        assertEquals("----", drawn.get(0));
        // a steady swipe to the left over the header, 4px a step with a little drift, scrolls to the list
        View decor = main.getWindow().getDecorView();
        // Stored in the field so every event of this gesture shares one down time.
        downTime = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 200, 100, 0));
        for (int i = 1; i <= 20; i++) {
            // Twenty moves 10 ms apart, each 4px left and 1px down: 80px left against 20px down in
            // total.
            decor.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 10 * i, MotionEvent.ACTION_MOVE, 200 - 4 * i, 100 + i, 0));
        }
        assertTrue(views(main).mainScroll.getScrollX() > 0);
    }

    /**
     * Down time of the gesture in progress, shared by drag and release; release must follow a drag
     * so its up event matches the same gesture.
     */
    private long downTime;

    /** The texts the hourly chart draws on a canvas of this width. */
    private static List<String> chartTexts(MainActivity main, int width) {
        // Collects texts in drawing order by overriding drawText; no pixels are checked, and the
        // height is fixed at 600.
        List<String> drawn = new ArrayList<>();
        main.findViewById(R.id.weather_2days).draw(new Canvas(Bitmap.createBitmap(width, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }

    private void drag(View view, float... ys) {
        downTime = SystemClock.uptimeMillis();
        // All events sit at x 50; ys[0] is the down point and every later value a move, 20 ms
        // apart.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 20 * i, MotionEvent.ACTION_MOVE, 50, ys[i], 0));
        }
    }

    private void release(View view, float y) {
        // The up event is stamped 200 ms after down, after the moves of any drag with fewer than
        // ten of them.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 200, MotionEvent.ACTION_UP, 50, y, 0));
    }

    @Test
    public void pauseSavesPlacesAndWeather() throws Exception {
        AppState.places("臺北市", "中正區", "臺中市", "西屯區");
        ActivityController<MainActivity> controller = open(null);
        assertTrue(TestSupport.idleUntil(() -> GlobalVariable.townships.get(0).weather != null));
        // Pausing writes the places and weather to the saved store.
        controller.pause();
        // the places were saved before; what the file holds now beyond them is the weather (the format: AppStateTest)
        AppState.reset();
        GlobalVariable.loadData(RuntimeEnvironment.getApplication());
        assertEquals(25, GlobalVariable.townships.get(0).weather.avgTemp);
    }
}
