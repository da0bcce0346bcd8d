/*
 * Robolectric tests of ChannelActivity. They cover its header with counts and images, the header
 * collapsing on drag, and article paging with ad and loading rows. They also cover the
 * subscription button with its confirmation, snackbar, push registration and saved set, and
 * retries after a failed or garbled reply. open starts the screen through ChannelActivity.start
 * from a plain Activity, so the intent used is the one the app builds. rowTypes turns the
 * adapter's view types into one string so that a whole row layout can be compared at once.
 */
package com.gallatec.taiwansuperweather;

import static com.gallatec.taiwansuperweather.TestSupport.message;
import static com.gallatec.taiwansuperweather.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatec.taiwansuperweather.app.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.task.TrackedTask;
import weatherapi.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private StubApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.host();
        AppState.reset();
    }

    static ActivityController<ChannelActivity> open(int channelId) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelActivity.start(caller, channelId);
        return Robolectric.buildActivity(ChannelActivity.class, Shadows.shadowOf(caller).getNextStartedActivity()).setup();
    }

    /**
     * Appends each row's view type as digits, read as they are asserted below: 0 is an article, 1
     * an ad and 2 the loading row, so "012" means one of each.
     */
    private static String rowTypes(RecyclerView list) {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) types.append(list.getAdapter().getItemViewType(i));
        return types.toString();
    }

    @Test
    public void showsHeaderAndLoadsArticlesPageByPage() {
        ChannelActivity activity = open(10).get();
        RecyclerView list = activity.findViewById(R.id.list);
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getItemCount() > 0));
        assertEquals("天氣小叮嚀", text(activity, R.id.title));
        assertEquals("每天的天氣重點", text(activity, R.id.subtitle));
        assertEquals("1200", text(activity, R.id.subscription_count));
        // The header's article count is 13 while the first page shows only 10, which is why a
        // loading row follows.
        assertEquals("13", text(activity, R.id.article_count));
        assertEquals("取消訂閱", text(activity, R.id.subscription_button));
        assertTrue(TestSupport.idleUntil(() -> ((ImageView) activity.findViewById(R.id.author)).getDrawable() instanceof RoundedBitmapDrawable
                && ((ImageView) activity.findViewById(R.id.header_background)).getDrawable() != null));
        // Dragging the list up collapses the header: the title moves, the subtitle fades.
        long t = SystemClock.uptimeMillis();
        // A drag from y 300 up to y 100, in 20 px steps 16 ms apart, 200 px in all, scrolls the
        // list and with it the header.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int y = 280; y >= 100; y -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t += 16, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(activity.findViewById(R.id.title).getTranslationX() > 0);
        assertEquals(0f, activity.findViewById(R.id.subtitle).getAlpha(), 0.01f);

        // First page: 10 articles, ads at rows 1 and 11, and a loading row while 3 are missing.
        assertTrue(server.requests.contains("GET /article_list?channel=10&count=10&page=1"));
        // Thirteen rows: 10 articles, ads at rows 1 and 11, and a loading row at the end because
        // the 13 articles are not all there yet.
        assertEquals("0100000000012", rowTypes(list));
        // Scrolling far past the end shows the loading row, which asks for page 2.
        list.scrollBy(0, 100000);
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 15));
        // The last page: all 13 articles, no loading row.
        assertEquals("010000000001000", rowTypes(list));
        // Page 2 brings the last 3 articles, so 13 articles plus 2 ads make 15 rows and the
        // loading row is gone.
        assertTrue(server.requests.contains("GET /article_list?channel=10&count=10&page=2"));

        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
        // Back only finishes and starts no screen, unlike close on the other channel, which starts
        // MainActivity.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        ChannelActivity other = open(20).get();
        other.findViewById(R.id.close).performClick();
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        // Its requests finish here, not in the next test.
        assertTrue(TestSupport.idleUntil(() -> !TrackedTask.hasRunningTasks()));
    }

    @Test
    public void subscriptionButtonTogglesAndIsSaved() throws Exception {
        ActivityController<ChannelActivity> controller = open(10);
        ChannelActivity activity = controller.get();
        assertTrue(TestSupport.idleUntil(() -> text(activity, R.id.title).length() > 0));

        activity.findViewById(R.id.subscription_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您確定要取消訂閱天氣小叮嚀嗎？", message(confirm));
        // Confirming the dialog unsubscribes channel 10; the button text and Channel.isSubscribed
        // both follow.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> text(activity, R.id.subscription_button).equals("訂閱頻道")));
        assertFalse(Channel.isSubscribed(10));
        // The channels left are registered for push.
        assertTrue(TestSupport.idleUntil(() -> server.registrations.size() == 1));
        // The registration carries the channels still subscribed after 10 is removed,
        // comma-separated in this order.
        assertEquals("20,100,102", server.registrations.get(0).get("channels"));

        activity.findViewById(R.id.subscription_button).performClick();
        // Subscribing changes the button at once, with no dialog; a snackbar confirms it and a
        // second registration follows.
        assertEquals("取消訂閱", text(activity, R.id.subscription_button));
        assertTrue(TestSupport.idleUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null));
        assertEquals("已訂閱天氣小叮嚀", text(activity, com.google.android.material.R.id.snackbar_text));
        assertTrue(TestSupport.idleUntil(() -> server.registrations.size() == 2));

        // The set is written on pause and read back by the next process.
        Channel.unsubscribe(20);
        controller.pause();
        AppState.reset();
        Channel.loadSubscriptions(activity);
        assertTrue(Channel.isSubscribed(10));
        assertFalse(Channel.isSubscribed(20));
    }

    @Test
    public void failedChannelOffersRetry() {
        server.failing.add("channel");
        ChannelActivity activity = open(10).get();
        AlertDialog dialog = TestSupport.dialog("錯誤");
        assertEquals("網路連線不穩定，請稍候再試。", message(dialog));
        server.failing.clear();
        // failing is cleared before the retry, so the second request for the channel succeeds.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecyclerView list = activity.findViewById(R.id.list);
        // After the retry there are 13 rows: the first page's 10 articles, 2 ads and the loading
        // row.
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 13));
        assertEquals("天氣小叮嚀", text(activity, R.id.title));
    }

    @Test
    public void garbledPageIsAskedForAgain() {
        ChannelActivity activity = open(10).get();
        RecyclerView list = activity.findViewById(R.id.list);
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getItemCount() > 0));
        // Page 1 has already loaded normally, so only the page 2 request gets the body that is not
        // JSON.
        server.replies.put("article_list", "<html>busy</html>");
        list.scrollBy(0, 100000);
        // Waits until that request is made and every task has finished, so clearing the replies
        // cannot change its answer.
        assertTrue(TestSupport.idleUntil(() -> server.requests.contains("GET /article_list?channel=10&count=10&page=2")
                && !TrackedTask.hasRunningTasks()));
        server.replies.clear();
        // paging goes on with page 2 again, so all 13 articles show
        assertTrue(TestSupport.idleUntil(() -> {
            // Each poll scrolls back a little and then to the end again, so that the loading row
            // comes into view anew and asks for the page.
            list.scrollBy(0, -10);
            list.scrollBy(0, 100000);
            return list.getAdapter().getItemCount() == 15;
        }));
        // Page 2 was requested exactly twice: once answered with the garbled body and once
        // normally.
        assertEquals(2, server.requests.stream().filter(r -> r.equals("GET /article_list?channel=10&count=10&page=2")).count());
    }
}
