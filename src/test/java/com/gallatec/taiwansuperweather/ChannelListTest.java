/*
 * Robolectric tests of ChannelListActivity, a two-page ViewPager. Page 0 lists the newest articles
 * with an ad at row 1, and page 1 lists channel cards with subscribe buttons. The static helpers
 * list and row find a page's RecyclerView through the fragment manager and return null until the
 * page's view and row exist, which lets idleUntil poll for them. The tests steer the StubApiServer
 * through failing and replies to cover retry dialogs, garbled replies, reloading on resume, and
 * recreation of the activity and of the pages' views. Subscriptions are checked through the static
 * Channel methods and server.registrations.
 */
package com.gallatec.taiwansuperweather;

import static com.gallatec.taiwansuperweather.TestSupport.message;
import static com.gallatec.taiwansuperweather.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.gallatec.taiwansuperweather.adapter.ApiLoader;
import com.gallatec.taiwansuperweather.app.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.task.TrackedTask;

import java.util.ArrayList;

import weatherapi.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
    private StubApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.host();
        AppState.reset();
    }

    @Test
    public void showsLatestArticlesAndChannelsInTwoTabs() {
        // The list screen is reached through MainActivity's channel button, and the intent that
        // button starts is used to build ChannelListActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.channel).performClick();
        ActivityController<ChannelListActivity> controller = Robolectric.buildActivity(ChannelListActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        ChannelListActivity activity = controller.get();
        assertTrue(TestSupport.idleUntil(() -> row(activity, 0, 2) != null && row(activity, 1, 1) != null));
        // Both lists are requested at setup: the first article page of ten, and the channel list.
        assertTrue(server.requests.contains("GET /article_list?count=10&page=1"));
        assertTrue(server.requests.contains("GET /channel"));

        // Newest articles of every channel, an ad slot at row 1.
        assertEquals("週末冷氣團南下", text(row(activity, 0, 0), R.id.title));
        assertEquals("午後雷陣雨", text(row(activity, 0, 2), R.id.title));
        // Row 3 is off screen at first; scrollToPosition brings it into the layout so that it gets
        // a view holder.
        list(activity, 0).scrollToPosition(3);
        assertTrue(TestSupport.idleUntil(() -> row(activity, 0, 3) != null));
        assertEquals("紫外線過量", text(row(activity, 0, 3), R.id.title));
        assertEquals("2026-12-12 10:00", text(row(activity, 0, 3), R.id.date));
        // The ad slot shows the ad of its placement; a tap is the ad's, not the store rating's.
        assertTrue(TestSupport.idleUntil(() -> text(row(activity, 0, 1), R.id.title).equals("Branelin 廣告 YOUR_BRANELIN_AD_UNIT_ID")));
        assertEquals("廣告版位 YOUR_BRANELIN_AD_UNIT_ID", text(row(activity, 0, 1), R.id.description));
        // A tap on the ad row starts no activity of the app, so getNextStartedActivity returns
        // null.
        row(activity, 0, 1).performClick();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        // Channel cards: channels 10 and 20 are subscribed by default.
        assertEquals("天氣小叮嚀", text(row(activity, 1, 0), R.id.name));
        // Row 1 of page 1 is a subscribed channel, so its button offers to unsubscribe.
        assertEquals("1200", text(row(activity, 1, 0), R.id.subscription_count));
        assertEquals("取消訂閱", text(row(activity, 1, 1), R.id.subscription_button));

        // The tab switch and the pager follow each other.
        ViewPager pager = activity.findViewById(R.id.pager);
        View tabs = activity.findViewById(R.id.tab_switcher);
        // The tap lands at three quarters of the switch's width, in its right half, which selects
        // page 1. For example, with a width of 400 the tap is at x 300.
        tap(tabs, tabs.getWidth() * 3 / 4f);
        assertEquals(1, pager.getCurrentItem());
        // The pager is moved back to page 0 directly, and the same tap on the right half must
        // bring it to page 1 again.
        pager.setCurrentItem(0, false);
        tap(tabs, tabs.getWidth() * 3 / 4f);
        assertEquals(1, pager.getCurrentItem());

        // Unsubscribing elsewhere shows on the card when the screen comes back.
        controller.pause();
        Channel.unsubscribe(10);
        controller.resume();
        assertTrue(TestSupport.idleUntil(() -> text(row(activity, 1, 0), R.id.subscription_button).equals("訂閱頻道")));

        // Back is sent through onKeyDown. The screen starts MainActivity and finishes itself,
        // rather than only closing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelCardOpensChannelAndTogglesSubscription() {
        ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        assertTrue(TestSupport.idleUntil(() -> row(activity, 1, 0) != null));
        // Card 0 is channel 10, and a tap on the card body opens that channel.
        row(activity, 1, 0).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(10, next.getIntExtra("key_channel_id", -1));

        // Unsubscribing asks first, then registers for push.
        row(activity, 1, 0).findViewById(R.id.subscription_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您確定要取消訂閱天氣小叮嚀嗎？", message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> !Channel.isSubscribed(10)));
        assertEquals("訂閱頻道", text(row(activity, 1, 0), R.id.subscription_button));
        // The change of the set is followed by a push registration on the server; exactly one has
        // arrived after the unsubscribe.
        assertTrue(TestSupport.idleUntil(() -> server.registrations.size() == 1));

        // Subscribing needs no confirmation.
        row(activity, 1, 0).findViewById(R.id.subscription_button).performClick();
        // Subscribing shows no dialog and takes effect at once, so it is asserted with no idling.
        assertTrue(Channel.isSubscribed(10));
        assertEquals("取消訂閱", text(row(activity, 1, 0), R.id.subscription_button));
    }

    @Test
    public void failedListsOfferRetry() {
        // Both list endpoints fail, so each load shows its own error dialog, two in all.
        server.failing.add("article_list");
        server.failing.add("channel");
        ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getShownDialogs().size() == 2));
        server.failing.clear();
        // failing was cleared just before, so each dialog's retry reaches a working server and
        // both pages fill.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertEquals("網路連線不穩定，請稍候再試。", message(dialog));
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertTrue(TestSupport.idleUntil(() -> row(activity, 0, 0) != null && row(activity, 1, 0) != null));
        assertEquals("週末冷氣團南下", text(row(activity, 0, 0), R.id.title));
        assertEquals("天氣小叮嚀", text(row(activity, 1, 0), R.id.name));
    }

    @Test
    public void garbledArticleListIsFetchedAgainOnResume() {
        // A body that is not JSON makes the article list fail to parse, while the channel list
        // still answers normally.
        server.replies.put("article_list", "<html>busy</html>");
        ActivityController<ChannelListActivity> controller = Robolectric.buildActivity(ChannelListActivity.class).setup();
        // Wait for every request to be answered: a resume cancels the ones still running.
        assertTrue(TestSupport.idleUntil(() -> row(controller.get(), 1, 0) != null && !TrackedTask.hasRunningTasks()));
        // Runs whatever the finished tasks posted to the main looper before the replies are
        // cleared and the screen is paused.
        ShadowLooper.idleMainLooper();
        server.replies.clear();
        // Pause followed by resume requests the article list again, now with the normal reply, so
        // row 0 of page 0 appears.
        controller.pause().resume();
        assertTrue(TestSupport.idleUntil(() -> row(controller.get(), 0, 0) != null));

        // A garbled channel list is reported as a failure with no list.
        server.replies.put("channel", "[]");
        boolean[] failed = new boolean[1];
        // loadChannels is called directly with the screen and -1. Its callback records a failed
        // load with a null list for the "[]" reply, in a one-element array, because a lambda
        // cannot assign a local variable.
        ApiLoader.loadChannels(controller.get(), -1, (ok, channels) -> failed[0] = !ok && channels == null);
        assertTrue(TestSupport.idleUntil(() -> failed[0]));
    }

    @Test
    public void recreatedScreenStillReceivesItsLists() {
        ActivityController<ChannelListActivity> controller = Robolectric.buildActivity(ChannelListActivity.class).setup();
        assertTrue(TestSupport.idleUntil(() -> row(controller.get(), 0, 0) != null));
        // recreate destroys the activity and builds a new one, and the new pages must receive
        // their lists again.
        controller.recreate();
        assertTrue(TestSupport.idleUntil(() -> row(controller.get(), 0, 0) != null && row(controller.get(), 1, 0) != null));
        assertEquals("週末冷氣團南下", text(row(controller.get(), 0, 0), R.id.title));
        // the pages' views made again, as a pager does for a page beyond its limit, show the lists
        FragmentManager manager = controller.get().getSupportFragmentManager();
        // The fragment list is copied first so that the loop does not run over the manager's own
        // list while transactions change it. commitNow applies each detach and attach at once.
        for (Fragment f : new ArrayList<>(manager.getFragments())) {
            manager.beginTransaction().detach(f).commitNow();
            manager.beginTransaction().attach(f).commitNow();
        }
        assertTrue(TestSupport.idleUntil(() -> row(controller.get(), 0, 0) != null && row(controller.get(), 1, 0) != null));
        assertEquals("天氣小叮嚀", text(row(controller.get(), 1, 0), R.id.name));
    }

    /** The list of tab {@code page} (0 articles, 1 channels), or null before it exists. */
    static RecyclerView list(ChannelListActivity activity, int page) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Page 0 is held by HourlyListFragment and page 1 by ForecastListFragment. A fragment
            // with no view, such as a detached one, is skipped.
            if ((page == 0 ? f instanceof HourlyListFragment : f instanceof ForecastListFragment) && f.getView() != null) {
                return f.getView().findViewById(R.id.list);
            }
        }
        return null;
    }

    /** The view of row {@code position} in tab {@code page}, or null while it is not shown. */
    static View row(ChannelListActivity activity, int page, int position) {
        RecyclerView list = list(activity, page);
        // A missing list or a missing holder for the position both give null, which callers can
        // poll for.
        RecyclerView.ViewHolder holder = list == null ? null : list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Sends a down and an up at x and at half the view's height, 50 ms apart: one short tap,
     * handled by the view's own touch handling.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }
}
