/*
 * Tests the dashboard's date and last-update lines, the elapsed-time label and ViewPairFlipper on
 * plain views. In each case the first view shows at start, the second replaces it within a second,
 * and four more seconds bring the first back. After each turn the shown view rests with rotation 0
 * and scale 1, so no half-turned view is left on screen. Pausing the activity stops the turning
 * with the date line shown.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.gallatec.taiwansuperweather.adapter.TimeAgoFormatter;
import com.gallatec.taiwansuperweather.flipper.ViewPairFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The dashboard's flipping lines: date and time against last update, and the two murmur panels. */
@RunWith(RobolectricTestRunner.class)
public class FlipTimerTest {
    /**
     * Returns "a", "b", "ab" or "" for the visible views, so a single assertion checks both at
     * once.
     */
    private static String shown(View a, View b) {
        return (a.getVisibility() == View.VISIBLE ? "a" : "") + (b.getVisibility() == View.VISIBLE ? "b" : "");
    }

    @Test
    public void dateLineAndLastUpdateTakeTurnsEveryFourSecondsOnTheDashboard() throws Exception {
        TestSupport.host();
        AppState.reset();
        AppState.places("臺北市", "松山區");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView date = main.get().findViewById(R.id.time), update = main.get().findViewById(R.id.time2);
        // the lines start turning once the weather (of this hour) is shown
        assertTrue(TestSupport.idleUntil(() -> update.getText().toString().startsWith("最後更新時間：")));
        long now = System.currentTimeMillis();
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd EEE HH:mm", Locale.TAIWAN);
        // The date line may have been written just before a minute boundary, so the previous
        // minute is accepted as well.
        assertTrue(date.getText().toString(), Arrays.asList(minute.format(now - 60000), minute.format(now))
                .contains(date.getText().toString()));
        // The elapsed part is either 1 分鐘內 or a whole number of minutes ago.
        assertTrue(update.getText().toString(), update.getText().toString().matches("最後更新時間：(1 分鐘內|\\d+ 分鐘前)"));
        // One second in, the update line has replaced the date line.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("b", shown(date, update));
        // The incoming view must end fully upright: rotation 0 and vertical scale 1.
        assertEquals(0f, update.getRotationX(), 0.01f);
        assertEquals(1f, update.getScaleY(), 0.01f);
        // A further four seconds bring the date line back.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("a", shown(date, update));

        // leaving the screen stops them on the date line
        main.pause();
        // Ten idle seconds would cover at least two more turns if the timer still ran, so an
        // unchanged date line shows it stopped on pause.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("a", shown(date, update));
    }

    @Test
    public void lastUpdateLabel() {
        // formatElapsed takes an absolute time in milliseconds. Zero and future times give 未知.
        // Counts are whole units rounded down: 150 s gives 2 分鐘, 3 h 1 min gives 3 小時, and 40 days
        // plus a minute gives 40 天.
        long now = System.currentTimeMillis();
        assertEquals("未知", TimeAgoFormatter.formatElapsed(0));
        assertEquals("未知", TimeAgoFormatter.formatElapsed(now + 60000));
        assertEquals("1 分鐘內", TimeAgoFormatter.formatElapsed(now - 30000));
        assertEquals("2 分鐘前", TimeAgoFormatter.formatElapsed(now - 150000));
        assertEquals("3 小時前", TimeAgoFormatter.formatElapsed(now - 3 * 3600000L - 60000));
        assertEquals("40 天前", TimeAgoFormatter.formatElapsed(now - 40 * 86400000L - 60000));
    }

    /** The dashboard starts these only once a Facebook ad fills the second panel, which never happens on the JVM. */
    @Test
    public void murmurPanelsSwapBackAndForth() {
        // The bare activity only supplies a context for the two views.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View first = new View(activity), second = new View(activity);
        ViewPairFlipper flipper = new ViewPairFlipper(first, second);
        // Before start the first view is shown and the second hidden.
        assertEquals("a", shown(first, second));
        flipper.start();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("b", shown(first, second));
        assertEquals(1f, second.getScaleY(), 0.01f);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("a", shown(first, second));
        // Returning to the first view also resets its own rotation and scale.
        assertEquals(0f, first.getRotationX(), 0.01f);
        assertEquals(1f, first.getScaleY(), 0.01f);
    }
}
