/*
 * Tests TutorialActivity: its eight-page pager, the skip button's label changing on the last page,
 * the page-listener count across pause and resume, and where the button leads. setUp clears the
 * default preferences so the tutorial version starts unset. skipWith builds the activity with
 * notification extras, clicks the button and returns the intent it started.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The tutorial SplashActivity opens on first start: its pages and the skip/start button. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.host();
        AppState.reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void pagesThenStartOpensMainAndRemembersTutorial() throws Exception {
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        TutorialActivity tutorial = controller.get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        TextView skip = tutorial.findViewById(R.id.skip);
        assertEquals(8, pager.getAdapter().getCount());
        // Idling the main looper lets the first page get its image before the drawable is checked.
        ShadowLooper.idleMainLooper();
        // findViewById on the pager returns the first image view among the pages already built.
        assertNotNull(((ImageView) pager.findViewById(R.id.image)).getDrawable());
        assertEquals("略過", skip.getText().toString());
        // false turns off smooth scrolling, so the label changes without running an animation;
        // index 7 is the last of pages 0 to 7.
        pager.setCurrentItem(7, false);
        assertEquals("開始使用", skip.getText().toString());
        pager.setCurrentItem(3, false);
        assertEquals("略過", skip.getText().toString());
        // a later resume adds no second page listener
        List<?> listeners = ReflectionHelpers.getField(pager, "mOnPageChangeListeners");
        int count = listeners.size();
        controller.pause().resume();
        assertEquals(count, listeners.size());

        skip.performClick();
        // Version 1 is the value StartupTest stores to skip the tutorial on a later launch.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(tutorial).getInt("key_tutorial_version", 0));
        // The start is already recorded when the click returns, so nothing is waited for.
        Intent next = Shadows.shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void skipFollowsNotificationExtras() {
        // serial and date extras route to AlertFromNotifyActivity with the date forwarded;
        // articleId routes to ArticleActivity.
        Intent alert = skipWith(new Intent().putExtra("serial", "1002").putExtra("date", "2026-12-15"));
        assertEquals(AlertFromNotifyActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("2026-12-15", alert.getStringExtra("date"));
        Intent article = skipWith(new Intent().putExtra("articleId", 502L));
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(502L, article.getLongExtra("articleId", 0));
    }

    private static Intent skipWith(Intent extras) {
        // The extras bundle is copied into an explicit intent for the tutorial.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtras(extras);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        // The button is clicked on the first page, where it still reads 略過.
        tutorial.findViewById(R.id.skip).performClick();
        return Shadows.shadowOf(tutorial).getNextStartedActivity();
    }
}
