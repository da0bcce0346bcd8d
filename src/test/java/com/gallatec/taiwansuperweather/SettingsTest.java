/*
 * Covers SettingsActivity's five pager pages, each reached through page(), which scrolls the
 * ViewPager and waits for that page's fragment view. Each test changes controls on a page, then
 * pauses or resets and reloads. It then checks what was saved to the cfg file or the
 * subscriptions, which alarms were scheduled, what the stub server received, and how the dashboard
 * and clock widget render afterwards. The pages covered are daily notifications, alert channels,
 * units, the photo upload WebView with its file chooser and error handling, and the about page
 * with terms and log mailing.
 */
package com.gallatec.taiwansuperweather;

import static com.gallatec.taiwansuperweather.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.gallatec.taiwansuperweather.app.Channel;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.Weather;
import com.gallatec.taiwansuperweather.app.WidgetSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telratix.util.log.EventLog;
import weatherapi.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StubApiServer server;
    /**
     * The application context is shared with every test, and the tests use it for system services
     * and the app's files directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.host();
        AppState.reset();
    }

    @Test
    public void dailyNotificationIsSavedAndAlarmsArmedOnPause() throws Exception {
        // Two saved places, so the location pickers have rows 1 and 2 to choose from.
        AppState.places("臺北市", "松山區", "高雄市", "前鎮區");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setting).performClick();
        // SettingsActivity is built from the intent the settings button really started, so any
        // extras it carries are used.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        View page = page(settings.get(), 0);

        // The time and place controls stay hidden until notifications are switched on.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.bottom_panel).getVisibility());
        page.findViewById(R.id.on).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.bottom_panel).getVisibility());
        setTime(page.findViewById(R.id.time1), 7, 30);
        // Row 1 is the first saved place, because row 0 clears the choice.
        pick(page.findViewById(R.id.location1), 1);
        setTime(page.findViewById(R.id.time2), 18, 5);
        pick(page.findViewById(R.id.location2), 2);
        assertEquals("時間 07:30", text(page, R.id.time1));
        assertEquals("地點 高雄市前鎮區", text(page, R.id.location2));

        // Pausing is what saves the settings and schedules the alarms, so nothing is checked
        // before it.
        settings.pause();
        Map<Integer, Intent> alarms = new HashMap<>();
        // The alarms are indexed by the requestCode extra in each PendingIntent's saved intent,
        // which gives 1 and 2 for the two daily times.
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
            alarms.put(intent.getIntExtra("requestCode", 0), intent);
        }
        assertEquals(2, alarms.size());
        assertEquals(7, alarms.get(1).getIntExtra("hour", -1));
        assertEquals("松山區", alarms.get(1).getStringExtra("township"));
        assertEquals(5, alarms.get(2).getIntExtra("min", -1));
        assertEquals("前鎮區", alarms.get(2).getStringExtra("township"));
        // Reading the cfg file into a new WidgetSettings shows what was written to disk rather
        // than what is held in memory.
        WidgetSettings saved = new WidgetSettings();
        saved.load(new File(app.getFilesDir(), "cfg"));
        assertTrue(saved.enabled);
        assertEquals(30, saved.minute1);
        assertEquals("臺北市", saved.county1);
        assertEquals(18, saved.hour2);
        assertEquals("高雄市", saved.county2);
    }

    @Test
    public void notificationPagesNeedASavedPlace() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View page = page(settings, 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_function).getVisibility());
        // With no saved place, switching on falls back to off and the enabled flag stays false.
        page.findViewById(R.id.on).performClick();
        assertEquals(R.id.off, ((RadioGroup) page.findViewById(R.id.group1)).getCheckedRadioButtonId());
        assertFalse(GlobalVariable.getConfigStore().enabled);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.bottom_panel).getVisibility());

        page = page(settings, 1);
        // The alert page asks for a place first, hides the extra channel, and opens no picker
        // dialog.
        assertEquals("請先新增自訂地點", text(page, R.id.location));
        assertEquals(View.GONE, page.findViewById(R.id.channel90).getVisibility());
        page.findViewById(R.id.location_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void restoredInANewProcessKeepsTheSavedData() throws Exception {
        AppState.places("臺北市", "松山區");
        // The enabled flag and one place are saved before the activity is built, so the restored
        // activity has real data it could overwrite.
        GlobalVariable.getConfigStore().enabled = true;
        GlobalVariable.saveData(app);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        page(settings.get(), 1);
        Bundle state = new Bundle();
        settings.pause().saveInstanceState(state).stop();
        AppState.reset();

        // The activity is restored from the Bundle after a reset and then paused, which triggers
        // its save. Reloading afterwards shows the saved place and flag kept intact.
        Robolectric.buildActivity(SettingsActivity.class).setup(state).pause();
        AppState.reset();
        GlobalVariable.loadData(app);
        assertEquals(1, GlobalVariable.townships.size());
        assertTrue(GlobalVariable.getConfigStore().enabled);
    }

    @Test
    public void alertChannelsSubscribeAndRegisterPush() throws Exception {
        AppState.places("臺北市", "松山區", "高雄市", "前鎮區");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        View page = page(settings.get(), 1);
        // No alert place is set yet, channel 40 is hidden until one is, and channel 10 starts
        // checked.
        assertEquals("尚未設定", text(page, R.id.location));
        assertEquals(View.GONE, page.findViewById(R.id.channel40).getVisibility());
        assertTrue(((Checkable) page.findViewById(R.id.channel10)).isChecked());

        // Row 2 is the second saved place, 高雄市前鎮區.
        pick(page.findViewById(R.id.location_button), 2);
        assertEquals("高雄市前鎮區", text(page, R.id.location));
        assertEquals(View.VISIBLE, page.findViewById(R.id.channel40).getVisibility());
        // Each channel change re-registers push with the full channel list, so the first
        // registration holds both 40 and 10.
        page.findViewById(R.id.channel40).performClick();
        assertTrue(TestSupport.idleUntil(() -> server.registrations.size() == 1));
        List<String> channels = Arrays.asList(server.registrations.get(0).get("channels").split(","));
        assertTrue(channels.contains("40") && channels.contains("10"));
        // Unchecking channel 10 sends a second registration that no longer lists it.
        page.findViewById(R.id.channel10).performClick();
        assertTrue(TestSupport.idleUntil(() -> server.registrations.size() == 2));
        assertFalse(Arrays.asList(server.registrations.get(1).get("channels").split(",")).contains("10"));

        // Pausing saves the subscriptions and the alert place, and they are read back after a
        // reset.
        settings.pause();
        AppState.reset();
        Channel.loadSubscriptions(app);
        assertTrue(Channel.isSubscribed(40));
        assertFalse(Channel.isSubscribed(10));
        WidgetSettings saved = new WidgetSettings();
        saved.load(new File(app.getFilesDir(), "cfg"));
        assertEquals("高雄市", saved.alertCounty);
        assertEquals("前鎮區", saved.alertTownship);
    }

    @Test
    @Config(shadows = {ClockWidgetTest.TextCanvas.class, ClockWidgetTest.SharedBitmap.class})
    public void unitsChosenInSettingsShowOnDashboardListChartAndWidget() throws Exception {
        AppState.places("臺北市", "松山區");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView feel = main.get().findViewById(R.id.temp_feel);
        // The stub's feels-like value starts as 24 in Celsius.
        assertTrue(TestSupport.idleUntil(() -> "體感溫度 24°".contentEquals(feel.getText())));
        List<String> celsius = chartTemperatures(main.get());
        // The widget starts out showing the same 24° in its rendered picture.
        int widget = ClockWidgetTest.addAndConfigure(3); // the first saved place
        assertTrue(TestSupport.idleUntil(() -> ClockWidgetTest.picture(widget).contains("\n24°\n")));
        main.pause();

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        View page = page(settings.get(), 2);
        // Fahrenheit is chosen once, and then each wind unit is tried in turn.
        page.findViewById(R.id.degree_f).performClick();
        int[] speeds = {R.id.speed_ms, R.id.speed_kmh, R.id.speed_kn, R.id.speed_mph};
        // The expected values come from 3 m/s rounded to whole numbers: 3 × 3.6 = 10.8 km/h gives
        // 11, about 5.83 knots gives 6, and about 6.71 mph gives 7.
        String[] winds = {"3 m/s", "11 km/h", "6 節", "7 mph"}; // the stub's 3 m/s
        for (int i = 0; i < speeds.length; i++) {
            page.findViewById(speeds[i]).performClick();
            // Settings are saved on pause, and the dashboard rereads them on resume, so each unit
            // is checked after that round trip.
            settings.pause();
            main.resume();
            View wind = main.get().findViewById(R.id.wind);
            String expected = winds[i];
            assertTrue(TestSupport.idleUntil(() -> expected.equals(text(wind, R.id.value) + " " + text(wind, R.id.unit))));
            main.pause();
            settings.resume();
        }
        settings.pause();
        main.resume();
        // 24 °C × 9/5 + 32 = 75.2 °F, which is shown as 75°.
        assertTrue(TestSupport.idleUntil(() -> "體感溫度 75°".contentEquals(feel.getText())));
        View row = ((ListView) main.get().findViewById(R.id.list)).getChildAt(1);
        assertEquals("75°", text(row, R.id.temp_current));
        List<String> fahrenheit = new ArrayList<>();
        // The expected chart labels are the Celsius labels with ° removed, each passed through
        // Weather.formatTemperature with unit 1.
        for (String c : celsius) fahrenheit.add(Weather.formatTemperature(1, Integer.parseInt(c.replace("°", ""))));
        assertEquals(fahrenheit, chartTemperatures(main.get()));
        // the widget redraws at the next minute
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertTrue(TestSupport.idleUntil(() -> ClockWidgetTest.picture(widget).contains("\n75°\n")));

        // a new launch shows the same choices
        AppState.reset();
        GlobalVariable.loadData(app);
        View again = page(Robolectric.buildActivity(SettingsActivity.class).setup().get(), 2);
        assertEquals(R.id.degree_f, ((RadioGroup) again.findViewById(R.id.group1)).getCheckedRadioButtonId());
        assertEquals(R.id.speed_mph, ((RadioGroup) again.findViewById(R.id.group2)).getCheckedRadioButtonId());
    }

    /** The temperatures the dashboard's line chart draws. */
    private static List<String> chartTemperatures(Activity main) {
        List<String> drawn = new ArrayList<>();
        // The 8 by 8 bitmap only gives the Canvas a target. The overridden drawText(String, float,
        // float, Paint) records every label that ends in °, and other draw calls are ignored.
        main.findViewById(R.id.weather_2days).draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (text.endsWith("°")) drawn.add(text);
            }
        });
        assertFalse(drawn.isEmpty());
        return drawn;
    }

    @Test
    public void uploadPageOffersCameraAndAnswersThePage() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Page 3 hosts a WebView that starts on the upload page.
        View page = page(settings.get(), 3);
        WebView web = page.findViewById(R.id.web);
        assertEquals("https://www.upload-portal.example/start_upload", Shadows.shadowOf(web).getLastLoadedUrl());

        // as on a device, the public folders lie in the storage root (Robolectric keeps them apart)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The Pictures folder is created, so the app can place a photo file in it before the
        // camera runs.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A fake camera activity is registered for ACTION_IMAGE_CAPTURE, so the chooser has a
        // camera intent to offer.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.example";
        cameraApp.activityInfo.name = "camera.example.Capture";
        cameraApp.activityInfo.applicationInfo = new ApplicationInfo();
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(camera, cameraApp);
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient chrome = Shadows.shadowOf(web).getWebChromeClient();
        // The file chooser accepts the request, and answers::add stands in for the page's
        // ValueCallback.
        assertTrue(chrome.onShowFileChooser(web, answers::add, null));
        Intent chooser = Shadows.shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        // The camera intent is the first initial intent in the chooser. PhotoPath is the file:
        // path of a file that already exists.
        Intent offered = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        String photo = offered.getStringExtra("PhotoPath");
        assertTrue(photo.startsWith("file:") && new File(photo.substring(5)).exists());
        // the camera app writes through the app's FileProvider: a file: URI would be refused (API 24-29)
        assertEquals("content://com.gallatec.taiwansuperweather.logprovider/pictures/" + Uri.parse(photo).getLastPathSegment(),
                offered.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        // A camera result carries no data, so the answer becomes the prepared photo's URI.
        Shadows.shadowOf(settings.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals(1, answers.size());
        assertEquals(Uri.parse(photo), answers.get(0)[0]);
        // a picture picked from the gallery instead
        assertTrue(chrome.onShowFileChooser(web, answers::add, null));
        chooser = Shadows.shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A result with data, as a gallery returns, is answered with that data URI.
        Shadows.shadowOf(settings.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answers.get(1)[0]);
        // older WebViews call openFileChooser, which opens the gallery
        Method gallery = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        gallery.setAccessible(true);
        gallery.invoke(chrome, (ValueCallback<Uri[]>) answers::add);
        chooser = Shadows.shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(settings.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(3, answers.size());

        // the page's upload link opens the upload site outside the app
        assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "superweather://upload_photo"));
        assertEquals("https://www.upload-portal.example/v2/mobile_upload_file", Shadows.shadowOf(settings.get()).getNextStartedActivity().getDataString());

        // a picture on the page that fails to load leaves the page shown; the page failing does not
        WebResourceRequest picture = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        Shadows.shadowOf(web).getWebViewClient().onReceivedError(web, picture, null);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The older error callback concerns the page itself, so the WebView is hidden and the
        // error view is shown.
        Shadows.shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "https://www.upload-portal.example/start_upload");
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void aboutPageShowsVersionTermsAndMailsLogs() throws Exception {
        // An initialised log with one entry gives the mail a log file to attach.
        EventLog.init(app);
        EventLog.logError("test", "an entry");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        View page = page(settings.get(), 4);
        assertEquals("版本 1.6.2(46)", text(page, R.id.version));
        page.findViewById(R.id.term).performClick();
        // Tapping the terms link switches the ViewSwitcher to its second child.
        assertEquals(1, ((ViewSwitcher) page.findViewById(R.id.view_switcher)).getDisplayedChild());

        page.findViewById(R.id.mail_label).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent mail = Shadows.shadowOf(settings.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The attached logs are content URIs from the app's log FileProvider.
        assertEquals("com.gallatec.taiwansuperweather.logprovider", logs.get(0).getAuthority());

        page.findViewById(R.id.mail_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        mail = Shadows.shadowOf(settings.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
    }

    /** The pager's page at the index, made current: its fragment's view. */
    private static View page(SettingsActivity activity, int index) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index, false);
        // The pager creates fragments lazily, so the test polls until the fragment exists and its
        // view is inflated.
        assertTrue(TestSupport.idleUntil(() -> fragment(activity, index) != null && fragment(activity, index).getView() != null));
        return fragment(activity, index).getView();
    }

    private static Fragment fragment(SettingsActivity activity, int index) {
        // The array order matches the pager's page indices. Null means that page's fragment has
        // not been added yet.
        Class<?>[] pages = {NotifyFragment.class, NotifySettingFragment.class, UnitFragment.class, UploadFragment.class, AboutFragment.class};
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == pages[index]) return f;
        }
        return null;
    }

    private static void setTime(View button, int hour, int minute) {
        button.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set on the dialog and confirmed with the positive button, as a user would.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the button and the dialog's list row at the index (0 clears, then the saved places). */
    private static void pick(View button, int index) {
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }
}
