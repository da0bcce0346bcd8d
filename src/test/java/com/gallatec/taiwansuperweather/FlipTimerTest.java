package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.gallatec.taiwansuperweather.flipper.DateTimeFlipper;
import com.gallatec.taiwansuperweather.flipper.ViewPairFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The main screen's flipping lines: date and time against last update, and the two murmur panels. */
@RunWith(RobolectricTestRunner.class)
public class FlipTimerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static String shown(View a, View b) {
        return (a.getVisibility() == View.VISIBLE ? "a" : "") + (b.getVisibility() == View.VISIBLE ? "b" : "");
    }

    @Test
    public void dateLineAndLastUpdateTakeTurnsEveryFourSeconds() {
        TextView date = new TextView(activity), update = new TextView(activity);
        DateTimeFlipper flipper = new DateTimeFlipper(date, update);
        flipper.setLastUpdated(System.currentTimeMillis() - 150000);
        flipper.start();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd EEE HH:mm", Locale.TAIWAN).format(new Date()), date.getText().toString());
        assertEquals("最後更新時間：2 分鐘前", update.getText().toString());
        assertEquals("ab", shown(date, update));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("b", shown(date, update));
        assertEquals(0f, update.getRotationX(), 0.01f);
        assertEquals(1f, update.getScaleY(), 0.01f);

        flipper.setOverrideText("資料更新中");
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("a", shown(date, update));
        assertEquals("資料更新中", update.getText().toString());

        flipper.stop();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("a", shown(date, update));
    }

    @Test
    public void murmurPanelsSwapBackAndForth() {
        View first = new View(activity), second = new View(activity);
        ViewPairFlipper flipper = new ViewPairFlipper(first, second);
        assertEquals("a", shown(first, second));
        flipper.start();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("b", shown(first, second));
        assertEquals(1f, second.getScaleY(), 0.01f);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("a", shown(first, second));
        assertEquals(0f, first.getRotationX(), 0.01f);
        assertTrue(first.getScaleY() > 0.99f);
    }
}
