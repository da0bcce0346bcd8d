/*
 * Drives a fresh install end to end. With location granted and a fixed Play services position, a
 * launch opens the tutorial, and its last page's button leads to MainActivity, which shows the
 * temperature and district for that position. Stopping the dashboard saves state, so the next
 * launch opens MainActivity directly instead of the tutorial.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.gallatec.taiwansuperweather.TestSupport.text;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import playservices.PlayServices;

/** A fresh install launched from the launcher: the tutorial's start button leads to the dashboard, once. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {
    @Test
    public void launcherThroughTutorialToTheWeatherHere() throws Exception {
        TestSupport.host();
        AppState.reset();
        TestSupport.grantLocation();
        // The stub answers this position with 新北市 板橋區 and 23°, as the assertions below expect.
        PlayServices.locate(25.011, 121.459);
        ActivityController<? extends Activity> tutorial = TestSupport.launch();
        Activity screen = tutorial.get();
        assertTrue(screen instanceof TutorialActivity);

        ViewPager pager = screen.findViewById(R.id.pager);
        // Jumping without animation to the last page is what turns the skip button's label into
        // 開始使用.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        assertEquals("開始使用", text(screen, R.id.skip));
        screen.findViewById(R.id.skip).performClick();
        ActivityController<? extends Activity> dashboard = TestSupport.follow(tutorial);
        Activity main = dashboard.get();
        assertTrue(main instanceof MainActivity);
        // The weather arrives asynchronously, so the looper is idled until the temperature shows
        // rather than asserted at once.
        assertTrue(TestSupport.idleUntil(() -> "23°".equals(text(main, R.id.temp_current))));
        assertEquals("新北市 板橋區", text(main, R.id.location));

        // leaving saves; the next launch goes straight to the dashboard
        dashboard.pause().stop();
        // A second launch through the launcher must skip the tutorial entirely.
        assertTrue(TestSupport.launch().get() instanceof MainActivity);
    }
}
