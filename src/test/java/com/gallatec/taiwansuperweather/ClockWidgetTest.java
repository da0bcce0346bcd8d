/*
 * Robolectric tests of WeatherClockWidget and its configuration screen against a StubApiServer.
 * Two shadows make the drawn picture readable: TextCanvas adds every drawn text to the
 * description, and SharedBitmap keeps asShared returning the same bitmap and can refuse ARGB_4444
 * allocations. addAndConfigure adds a widget and configures it as a user would, and picture reads
 * what was drawn as one text or drawable name per line. The tests also drive broadcasts, the
 * widget's WakefulService and alarms, and reach static fields by reflection to age timestamps,
 * drop caches or empty the widget's state.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.provider.AlarmClock;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.collection.SparseArrayCompat;

import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.WakefulWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import playservices.PlayServices;
import weatherapi.StubApiServer;

/** The home-screen clock widget: added, configured, updated, tapped and redrawn every minute. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ClockWidgetTest.TextCanvas.class, ClockWidgetTest.SharedBitmap.class})
public class ClockWidgetTest {
    /** Host: the widget is one drawn picture; this keeps each text drawn on it in the bitmap's description. */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * Draws as usual, then appends a newline and the text to the description, so the lines
         * follow the order of drawing.
         */
        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            appendDescription("\n" + text);
        }
    }

    /** Host: on a device the app's bitmap stays mutable when RemoteViews shares it; Robolectric froze it. */
    @Implements(Bitmap.class)
    public static class SharedBitmap extends ShadowLegacyBitmap {
        /** A device short of memory: the widget's picture (ARGB_4444) cannot be allocated. */
        static boolean noMemory;

        @Implementation
        protected Bitmap asShared() {
            // Returns this very bitmap instead of a copy, so the widget keeps drawing on the
            // bitmap that RemoteViews shows.
            return realBitmap;
        }

        @Implementation
        protected static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
            // Only ARGB_4444 allocations fail while noMemory is set; every other config still goes
            // to the legacy shadow.
            if (noMemory && config == Bitmap.Config.ARGB_4444) throw new OutOfMemoryError();
            return ShadowLegacyBitmap.createBitmap(width, height, config);
        }
    }

    // The path and query the widget requests for the township set in setUp; the tests look for it
    // in server.requests after "GET /".
    private static final String SONGSHAN = "daily_weather_via_town?county=%E8%87%BA%E5%8C%97%E5%B8%82"
            + "&township=%E6%9D%BE%E5%B1%B1%E5%8D%80&get_full_data=0&platform=Android&ver=46";

    private StubApiServer server;
    private Application app;
    // The static wakeLocks array of WakefulWidget, read once for each test instance. Its size
    // drops to 0 once every update has let its wake lock go.
    private final SparseArray<?> wakeLocks = ReflectionHelpers.getStaticField(WakefulWidget.class, "wakeLocks");

    @Before
    public void setUp() throws Exception {
        server = TestSupport.host();
        app = RuntimeEnvironment.getApplication();
        SharedBitmap.noMemory = false;
        AppState.reset();
        AppState.places("臺北市", "松山區");
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** The launcher adds the widget, then opens its configuration screen; the user picks and presses OK. */
    static int addAndConfigure(int locationChild, int... options) {
        // createWidget registers a widget id with the shadow manager. The configuration activity
        // is then built with the standard ACTION_APPWIDGET_CONFIGURE intent carrying that id.
        int id = widgets().createWidget(WeatherClockWidget.class, R.layout.weather_clock_widget);
        ActivityController<WeatherClockWidgetConfigureActivity> controller = Robolectric.buildActivity(
                WeatherClockWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        Activity configure = controller.get();
        ((RadioGroup) configure.findViewById(R.id.group4)).getChildAt(locationChild).performClick();
        // The options are view ids clicked in order after the location choice, so a later choice
        // in the same group replaces an earlier one.
        for (int option : options) configure.findViewById(option).performClick();
        controller.pause().resume(); // the user looks elsewhere and comes back: the choices stay
        configure.findViewById(R.id.ok).performClick();
        // OK must end with RESULT_OK and the same widget id for the launcher to keep the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        return id;
    }

    private static Bitmap shown(int id) {
        // getViewFor gives the view the shadow manager built from the widget's latest RemoteViews,
        // and the picture is the BitmapDrawable of its canvas image.
        ImageView canvas = widgets().getViewFor(id).findViewById(R.id.canvas);
        return ((BitmapDrawable) canvas.getDrawable()).getBitmap();
    }

    /** What the user sees: the texts and icons drawn on the widget's picture, one a line. */
    static String picture(int id) {
        // Drops the header line the shadow writes for each bitmap and turns each drawn resource
        // bitmap into its drawable name. For example, a line naming drawable/ic_weather_black1 at
        // some position becomes ic_weather_black1.
        return shadowOf(shown(id)).getDescription().replaceAll("Bitmap \\(.*\\)\n?", "")
                .replaceAll("Bitmap for resource:.*?drawable/(\\S+) at .*", "$1");
    }

    /** Whether now lies between the stub server's sunrise (06:30) and sunset (17:10). */
    private static boolean daytime() {
        // Minutes since midnight are compared with 390 (06:30) and 1030 (17:10). For example,
        // 12:00 is 720 and counts as daytime, while 18:00 is 1080 and counts as night.
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return minutes >= 6 * 60 + 30 && minutes < 17 * 60 + 10;
    }

    private static String text(int id, int viewId) {
        return TestSupport.text(widgets().getViewFor(id), viewId);
    }

    private static void tap(int id, int viewId) {
        widgets().getViewFor(id).findViewById(viewId).performClick();
    }

    @Test
    public void townshipWidgetShowsItsWeatherAndTapsOpenAppAndClock() {
        // Child 3 of group4 is the choice used for township widgets in these tests, and child 1
        // the choice for current location.
        int id = addAndConfigure(3, R.id.option_t12, R.id.option3);
        assertTrue(TestSupport.idleUntil(() -> picture(id).contains("舒適")));
        assertTrue(server.requests.contains("GET /" + SONGSHAN));
        long now = System.currentTimeMillis();
        SimpleDateFormat twelveHours = new SimpleDateFormat("h:mm", Locale.TAIWAN);
        // The first line is the time. The previous minute is also accepted, because the minute may
        // turn between drawing and this check.
        String time = picture(id).split("\n")[0];
        assertTrue(picture(id), time.equals(twelveHours.format(now)) || time.equals(twelveHours.format(now - 60000)));
        String icon = daytime() ? "ic_weather_black1" : "ic_weather_black1_night";
        // After the time, the picture holds the current temperature, the weather icon, high and
        // low, the condition, the place and the refresh icon, and the icon name depends on
        // daytime().
        assertTrue(picture(id), picture(id).endsWith("\n24°\n" + icon + "\n28° / 21°\n舒適\n臺北市 松山區\nic_refresh_black_24dp"));
        // The background colour follows the options chosen in configuration: white_85 here,
        // black_75 in the next test.
        assertEquals(app.getColor(R.color.white_85), ((ColorDrawable) widgets().getViewFor(id).getBackground()).getColor());

        tap(id, R.id.widget);
        // The activity for the tap starts only after idling. peek leaves it in the queue for the
        // get that follows.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("臺北市", main.getStringExtra("county"));
        assertEquals("松山區", main.getStringExtra("township"));

        tap(id, R.id.time_button);
        assertTrue(TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());

        // A refresh tap asks again at once, inside the hourly interval.
        server.requests.clear();
        // A refresh tap requests SONGSHAN again even though the last answer is recent, and shows a
        // toast.
        tap(id, R.id.refresh_button);
        assertTrue(TestSupport.idleUntil(() -> server.requests.contains("GET /" + SONGSHAN)));
        assertEquals("小工具更新中...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void currentLocationWidgetFindsThePlaceThenItsWeather() {
        // Location permission and a fixed position are set before the widget is added, and
        // temperatureUnit is saved as 1, so the values drawn are in °F.
        TestSupport.grantLocation();
        PlayServices.locate(25.0334, 121.5201);
        GlobalVariable.getConfigStore().temperatureUnit = 1; // temperatures in °F, as the unit setting saves it
        GlobalVariable.saveData(app);
        int id = addAndConfigure(1, R.id.option3, R.id.option2); // the second background choice replaces the first
        // Runs the location service the widget asked for; it resolves the place through
        // get_location_from_latlng.
        TestSupport.runLocationService();
        assertTrue(TestSupport.idleUntil(() -> picture(id).contains("臺北市 中正區")));
        assertEquals(app.getColor(R.color.black_75), ((ColorDrawable) widgets().getViewFor(id).getBackground()).getColor());
        assertEquals(25.0334, GlobalVariable.currentLocationData.location.getLatitude(), 1e-9);
        // The coordinates are sent rounded to three decimals: 25.0334 becomes 25.033 and 121.5201
        // becomes 121.520.
        assertTrue(server.requests.contains("GET /get_location_from_latlng?lat=25.033&lng=121.520&platform=Android"));
        String icon = daytime() ? "ic_weather_big0" : "ic_weather_nbig0";
        // After the refresh icon, this widget also draws ic_near_me_white_24dp and ic_widget_mask,
        // which the township widget's picture does not end with.
        assertTrue(picture(id), picture(id).endsWith("\n77°\n" + icon + "\n84° / 72°\n舒適\n臺北市 中正區\nic_refresh_white_24dp\nic_near_me_white_24dp\nic_widget_mask"));

        tap(id, R.id.widget);
        assertTrue(TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent main = shadowOf(app).getNextStartedActivity();
        // The current-location widget passes "-1" to SplashActivity for both county and township
        // instead of a place name.
        assertEquals("-1", main.getStringExtra("county"));
        assertEquals("-1", main.getStringExtra("township"));
    }

    @Test
    public void failuresAreShownOnTheWidget() {
        server.failing.add("daily_weather_via_town");
        int town = addAndConfigure(3);
        assertTrue(TestSupport.idleUntil(() -> picture(town).contains("連線錯誤")));
        // With no weather, the values are drawn as dashes, the icon is ic_weather_none and the
        // condition line carries the error text.
        assertTrue(picture(town), picture(town).endsWith("\n--°\nic_weather_none\n--° / --°\n連線錯誤\n臺北市 松山區\nic_refresh_white_24dp"));

        // Without location permission the service says why; the widget shows it once its 40 s wait is over.
        int here = addAndConfigure(1);
        TestSupport.runLocationService();
        // The service leaves locationStatus at 4, but the widget shows the reason only after its
        // 40 s wait.
        assertEquals(4, GlobalVariable.locationStatus);
        // Advancing the main looper by 41 s takes it past that 40 s wait.
        ShadowLooper.idleMainLooper(41, TimeUnit.SECONDS);
        assertTrue(TestSupport.idleUntil(() -> picture(here).contains("無法定位")));
        assertTrue(picture(here).contains("請允許定位權限，以獲得最新的天氣資訊"));

        // While the message shows, the next tick asks for no new location; every update still lets its wake lock go.
        while (shadowOf(app).getNextStartedService() != null) ;
        // The queue of started services was emptied just before, so the loop below sees only what
        // this tick starts.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertTrue(TestSupport.idleUntil(() -> wakeLocks.size() == 0));
        Intent started;
        // Every service this tick starts is the widget's WakefulService.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(WeatherClockWidget.WakefulService.class.getName(), started.getComponent().getClassName());
        }
        // Once the message's 10 s are over (the app reads the wall clock), the next tick asks for a location again.
        ReflectionHelpers.setStaticField(WeatherClockWidget.class, "locationDeadline", System.currentTimeMillis());
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // runLocationService is itself the polled condition, called until it returns true.
        assertTrue(TestSupport.idleUntil(TestSupport::runLocationService));
    }

    @Test
    public void minuteTickRedrawsWithoutAskingAgainAndTimeoutAlarmIsArmed() {
        int id = addAndConfigure(3);
        assertTrue(TestSupport.idleUntil(() -> picture(id).contains("舒適")));
        // shown(id) is compared by identity below, which only detects a redraw because the cache
        // is cleared first.
        ReflectionHelpers.setStaticField(WeatherClockWidget.class, "bitmapCache", null); // a redraw shows as a new picture
        Bitmap before = shown(id);
        server.requests.clear();
        while (shadowOf(app).getNextStartedService() != null) ;

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertTrue(TestSupport.idleUntil(() -> shown(id) != before));
        assertTrue(picture(id), picture(id).contains("舒適"));
        // The minute tick redraws from the weather already kept, and the server gets no request.
        assertTrue(server.requests.isEmpty());

        // The host starts the widget's service, which arms the fallback alarm a minute ahead while the screen is on.
        Intent service = shadowOf(app).getNextStartedService();
        // The started intent is for WakefulService. Building the service and calling startCommand
        // runs it as the host would.
        assertEquals(WeatherClockWidget.WakefulService.class.getName(), service.getComponent().getClassName());
        ServiceController<WeatherClockWidget.WakefulService> wakeful =
                Robolectric.buildService(WeatherClockWidget.WakefulService.class, service).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The fallback alarm is due 62 s from now, within 1 s, and carries the TICK_TIMEOUT
        // action.
        assertEquals(62000, alarm.triggerAtTime - System.currentTimeMillis(), 1000);
        assertEquals("taiwansuperweather.intent.action.TICK_TIMEOUT", shadowOf(alarm.operation).getSavedIntent().getAction());
        ReflectionHelpers.setStaticField(WeatherClockWidget.class, "bitmapCache", null);
        Bitmap ticked = shown(id);
        // Firing the alarm redraws like a tick, again with no server request.
        alarms.fireAlarm(alarm);
        assertTrue(TestSupport.idleUntil(() -> shown(id) != ticked));
        assertTrue(server.requests.isEmpty());

        // With the screen off, no fallback alarm is kept.
        wakeful.startCommand(0, 2);
        // A second start with the screen still on leaves one alarm scheduled, not two.
        assertEquals(1, alarms.getScheduledAlarms().size());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The screen-off broadcast cancels the scheduled alarm, and the next start does not arm a
        // new one.
        assertTrue(TestSupport.idleUntil(() -> alarms.getScheduledAlarms().isEmpty()));
        wakeful.startCommand(0, 3);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // An hour after the last answer (the app reads the wall clock), the next tick asks the server again.
        SparseArrayCompat<ClockWidgetSettings> states = ReflectionHelpers.getStaticField(WeatherClockWidget.class, "widgetStates");
        // This widget's lastUpdate is moved back by 3,600,000 ms, one hour, so the next tick finds
        // the weather due and asks the server.
        states.get(id).lastUpdate -= 3600000;
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertTrue(TestSupport.idleUntil(() -> server.requests.contains("GET /" + SONGSHAN)));
    }

    @Test
    public void withoutMemoryForThePictureThePlainViewsShowTheWeatherAndACrashAlarmBringsItBack() {
        SharedBitmap.noMemory = true;
        int id = addAndConfigure(3);
        // The picture cannot be allocated, so the widget fills its plain text views instead, read
        // through text(id, viewId).
        assertTrue(TestSupport.idleUntil(() -> text(id, R.id.temp_current).equals("24°")));
        assertEquals("28° / 21°", text(id, R.id.temp_high_low));
        assertEquals("舒適", text(id, R.id.weather_current_text));
        assertEquals("臺北市 松山區", text(id, R.id.location));
        long now = System.currentTimeMillis();
        SimpleDateFormat twentyFourHours = new SimpleDateFormat("HH:mm", Locale.TAIWAN);
        String time = text(id, R.id.time);
        // The plain time view uses the 24-hour HH:mm format, and the previous minute is also
        // accepted in case the minute turned after the update.
        assertTrue(time, time.equals(twentyFourHours.format(now)) || time.equals(twentyFourHours.format(now - 60000)));
        assertEquals(View.VISIBLE, widgets().getViewFor(id).findViewById(R.id.views).getVisibility());

        // The process died in a crash, losing the widget's weather; its handler's alarm updates the widgets at once.
        ReflectionHelpers.setStaticField(WeatherClockWidget.class, "widgetStates", null);
        // With widgetStates and nextUpdateTimes cleared, the widget has no kept weather and no
        // schedule.
        ReflectionHelpers.setStaticField(WeatherClockWidget.class, "nextUpdateTimes", null);
        server.requests.clear();
        while (shadowOf(app).getNextStartedService() != null) ;
        // The START_SERVICE broadcast is sent to this app's own package. It brings a new request
        // for SONGSHAN at once and starts WakefulService.
        app.sendBroadcast(new Intent("taiwansuperweather.intent.action.START_SERVICE").setPackage(app.getPackageName()));
        assertTrue(TestSupport.idleUntil(() -> server.requests.contains("GET /" + SONGSHAN)));
        assertEquals(WeatherClockWidget.WakefulService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tenQuickRefreshTapsToggleTheDebugOverlay() {
        int id = addAndConfigure(3);
        assertTrue(TestSupport.idleUntil(() -> picture(id).contains("舒適")));
        // Ten refresh taps in a row, with no idling between them, turn on the static
        // showDebugInfo, and the picture then carries the debug text.
        for (int i = 0; i < 10; i++) tap(id, R.id.refresh_button);
        assertTrue(TestSupport.idleUntil(() -> picture(id).contains("最後更新")));
        assertTrue(WeatherClockWidget.showDebugInfo);
    }
}
