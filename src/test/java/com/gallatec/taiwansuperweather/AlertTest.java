/*
 * Robolectric tests of the alert screens against StubApiServer. The dashboard's alert icon leads
 * to AlertActivity, which shows each alert in a list and in a ViewPager. A notification tap goes
 * through SplashActivity to AlertFromNotifyActivity, which fetches one alert by serial and date.
 * Each test saves its places with AppState.places before opening a screen, and day() builds the
 * yyyy-MM-dd dates that the intents carry.
 */
package com.gallatec.taiwansuperweather;

import static com.gallatec.taiwansuperweather.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gallatec.taiwansuperweather.app.Alert;
import com.gallatec.taiwansuperweather.app.GlobalVariable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import telratix.util.view.PagerCenterTitleStrip2;
import telratix.util.view.PagerSlidingTextStrip;
import weatherapi.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    private StubApiServer server;

    @Before
    public void setUp() throws Exception {
        // host starts the stub server the app talks to, and reset clears the static state an
        // earlier test left.
        server = TestSupport.host();
        AppState.reset();
    }

    @Test
    public void dashboardAlertIconOpensOverviewAndPages() {
        AppState.places("臺北市", "松山區");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View icon = main.findViewById(R.id.remind_notify);
        // The icon becomes visible only once weather with alerts has loaded.
        assertTrue(TestSupport.idleUntil(() -> icon.getVisibility() == View.VISIBLE));
        // Deleting the data file lets the test check that opening the overview saves state again.
        File data = new File(main.getFilesDir(), "dat");
        data.delete();
        icon.performClick();
        // Robolectric does not start the next activity itself, so the intent the dashboard started
        // is replayed into a new AlertActivity.
        AlertActivity alerts = Robolectric.buildActivity(AlertActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();

        ListView list = alerts.findViewById(R.id.list);
        // Two rows appear, one for each alert in the weather reply, and the second row's indicator
        // is visible.
        assertTrue(TestSupport.idleUntil(() -> list.getChildCount() == 2));
        assertEquals("大雨特報", text(list.getChildAt(0), R.id.title));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.indicator).getVisibility());
        // Opening the overview marks every alert of the first township as notified and writes the
        // marks to the data file.
        for (Alert alert : GlobalVariable.townships.get(0).getAlerts()) assertTrue(alert.notified);
        assertTrue(data.exists());

        ViewPager pager = alerts.findViewById(R.id.pager);
        list.getChildAt(1).performClick();
        // Row 1 opens pager page 2, and the back button returns to page 0.
        assertEquals(2, pager.getCurrentItem());
        androidx.fragment.app.FragmentManager fragments = alerts.getSupportFragmentManager();
        // Pager fragments are tagged "android:switcher:" plus the pager id, a colon and the item
        // id; here the item is 2.
        String tag = "android:switcher:" + R.id.pager + ":2";
        assertTrue(TestSupport.idleUntil(() -> fragments.findFragmentByTag(tag) != null && fragments.findFragmentByTag(tag).getView() != null));
        View detail = fragments.findFragmentByTag(tag).getView();
        // The detail text is the alert's body, then a blank line, then its area.
        assertEquals("強烈大陸冷氣團影響，各地早晚寒冷。\n\n地區:全國", text(detail, R.id.text));
        detail.findViewById(R.id.back).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void notificationTapShowsTodaysAlert() {
        AppState.places("臺北市", "松山區");
        TestSupport.grantLocation();
        // serial and date are the extras a notification carries, and the splash screen forwards
        // them to AlertFromNotifyActivity.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("serial", 1002L).putExtra("date", day(0));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        AlertFromNotifyActivity screen = Robolectric.buildActivity(AlertFromNotifyActivity.class, TestSupport.nextStarted(splash)).setup().get();

        assertTrue(TestSupport.idleUntil(() -> text(screen, R.id.text).startsWith("強烈大陸冷氣團")));
        assertEquals("日期    " + day(0), text(screen, R.id.date));
        assertEquals("時間    08:00", text(screen, R.id.time));
        // The alert request carries the date from the notification.
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("special_weather_alert?") && r.contains("date=" + day(0))));
    }

    @Test
    public void notificationAlertOfAnotherDayGoneOrFailing() {
        AppState.places("臺北市", "松山區");
        // Yesterday's alert is still shown, with its date marked as expired.
        AlertFromNotifyActivity old = open(1002L, day(-1));
        assertTrue(TestSupport.idleUntil(() -> text(old, R.id.text).startsWith("強烈大陸冷氣團")));
        assertEquals("日期    " + day(-1) + " (已過期)", text(old, R.id.date));

        // Serial 999 matches no alert for today, so the screen shows the expired message.
        AlertFromNotifyActivity gone = open(999L, day(0));
        assertTrue(TestSupport.idleUntil(() -> text(gone, R.id.text).equals("此則警特報已過期！")));

        // A failing alert request shows the update-failure text and a dialog.
        server.failing.add("special_weather_alert");
        AlertFromNotifyActivity failed = open(1002L, day(0));
        assertTrue(TestSupport.idleUntil(() -> text(failed, R.id.text).equals("警特報更新失敗！")));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void notificationAlertOfTheAlertPlaceIsFound() {
        AppState.places("臺北市", "松山區", "高雄市", "前鎮區");
        // The alert place is the second saved place, not the first, and alert 1003 is found only
        // through it.
        GlobalVariable.getConfigStore().alertCounty = "高雄市";
        GlobalVariable.getConfigStore().alertTownship = "前鎮區";
        // The alert place is saved, so the screen reads it from storage like the other settings.
        GlobalVariable.saveData(RuntimeEnvironment.getApplication());
        AlertFromNotifyActivity screen = open(1003L, day(0));
        assertTrue(TestSupport.idleUntil(() -> text(screen, R.id.text).startsWith("高雄市有攝氏36度")));
        assertFalse(text(screen, R.id.date).contains("已過期"));
    }

    /** The other pager title strips: a pager with no pages, then pages without titles. */
    @Test
    public void titleStripsTakeEmptyAndUntitledPagers() {
        // Both strips are added before any adapter is set. They then meet a zero-page adapter and
        // later a two-page one; the test passes if nothing throws.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.addView(new PagerCenterTitleStrip2(activity, null, 0));
        pager.addView(new PagerSlidingTextStrip(activity, null, 0));
        pager.setAdapter(pages(0));
        activity.setContentView(pager);
        TestSupport.idle();
        // with no pages the pager still reports a scroll, at position 0
        ReflectionHelpers.callInstanceMethod(pager, "pageScrolled", ReflectionHelpers.ClassParameter.from(int.class, 0));
        // the adapter's own page titles are null
        pager.setAdapter(pages(2));
        TestSupport.idle();
    }

    /**
     * pages(count) builds an adapter of count blank views, each added to and removed from the
     * pager itself, so isViewFromObject compares by identity.
     */
    private static PagerAdapter pages(int count) {
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        };
    }

    private static AlertFromNotifyActivity open(long serial, String date) {
        Intent intent = new Intent().putExtra("serial", serial).putExtra("date", date);
        // setup takes the activity through create, start and resume, so its alert fetch has begun
        // when this returns.
        return Robolectric.buildActivity(AlertFromNotifyActivity.class, intent).setup().get();
    }

    /**
     * day(0) is today and day(-1) is yesterday in the pattern yyyy-MM-dd; Calendar.add carries
     * over month and year ends.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN).format(c.getTime());
    }
}
