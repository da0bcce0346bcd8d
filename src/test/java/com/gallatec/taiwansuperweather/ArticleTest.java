/*
 * Robolectric tests of the article screen, run against a StubApiServer reached through
 * TestSupport.host(). One test follows a tap on a channel row into ArticleActivity and then checks
 * its text, ad panel, footer link, image zoom and channel button by the intents the screen starts.
 * The others open an article directly by id and check three things: the hidden footer, the close
 * button, and the title and dialog shown when the request fails or the reply lacks a field. Every
 * check waits with TestSupport.idleUntil, because the content arrives after setup. Answers are
 * steered through server.failing and server.replies.
 */
package com.gallatec.taiwansuperweather;

import static com.gallatec.taiwansuperweather.TestSupport.message;
import static com.gallatec.taiwansuperweather.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import weatherapi.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    private StubApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.host();
        AppState.reset();
    }

    /**
     * Builds ArticleActivity with the long extra "articleId" and runs setup(), so create, start
     * and resume have all run when it returns, while the article itself may still be loading.
     */
    static ArticleActivity open(long articleId) {
        return Robolectric.buildActivity(ArticleActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ArticleActivity.class).putExtra("articleId", articleId)).setup().get();
    }

    @Test
    public void rowTapOpensArticleWithImageLinkAndChannel() {
        // Row 2 of channel 10 is the article with id 502. Row 1 of a channel list holds an ad, as
        // ChannelTest's row types show, so this is the second article.
        ChannelActivity channel = ChannelTest.open(10).get();
        RecyclerView list = channel.findViewById(R.id.list);
        // findViewHolderForAdapterPosition stays null until the row has been laid out, which needs
        // the channel's reply, so the test idles until it appears.
        assertTrue(TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(2) != null));
        TextView rowTitle = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.title);
        // This is the unread title colour; after the tap the same row must turn to the read colour
        // checked next.
        assertEquals(0xff4a4a4a, rowTitle.getCurrentTextColor());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The tapped row is redrawn as read.
        assertTrue(TestSupport.idleUntil(() -> ((TextView) list.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.title)).getCurrentTextColor() == 0xffa7a7a7));
        // getNextStartedActivity removes the intent from the queue. It is reused to build the
        // article screen, so the id travels exactly as the channel screen put it.
        Intent intent = Shadows.shadowOf(channel).getNextStartedActivity();
        assertEquals(502L, intent.getLongExtra("articleId", 0));

        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        // The title and the image drawable are only filled in after the screen's requests answer,
        // so both are polled together.
        assertTrue(TestSupport.idleUntil(() -> text(activity, R.id.title).length() > 0
                && ((ImageView) activity.findViewById(R.id.image)).getDrawable() != null));
        assertEquals("午後雷陣雨", activity.getSupportActionBar().getTitle());
        assertEquals("天氣小叮嚀", text(activity, R.id.title));
        assertEquals("發佈於 2026-12-13 09:00", text(activity, R.id.post_time));
        assertEquals("午後山區有雷陣雨，出門請帶傘。", text(activity, R.id.content));
        assertTrue(TestSupport.idleUntil(() -> ((ImageView) activity.findViewById(R.id.author)).getDrawable() != null));
        // The ad panel shows the ad of its placement.
        assertTrue(TestSupport.idleUntil(() -> text(activity, R.id.ad_title).equals("Branelin 廣告 YOUR_BRANELIN_PUBLISHER_ID")));
        assertEquals("廣告版位 YOUR_BRANELIN_PUBLISHER_ID", text(activity, R.id.ad_content));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_sponsor).getVisibility());
        // Once the ad is shown, its loading view is INVISIBLE rather than GONE, so it still keeps
        // its space in the panel.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ad_loading).getVisibility());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer).getVisibility());
        assertEquals("雨量資料", text(activity, R.id.link_title));
        // Article 502 has a link, so the footer shows. A tap starts an ACTION_VIEW intent for the
        // link's URI, not an in-app screen.
        activity.findViewById(R.id.footer).performClick();
        Intent link = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://rain.example/"), link.getData());

        activity.findViewById(R.id.image).performClick();
        Intent zoom = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PinchZoomActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals("午後雷陣雨", zoom.getStringExtra("actionBarTitle"));
        // The zoom screen gets the action-bar title and the image URL as extras. The URL is the
        // one the server hands out for article502.png.
        assertEquals(server.url("article502.png"), zoom.getStringExtra("imageUrl"));

        activity.findViewById(R.id.channel_button).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(10, next.getIntExtra("key_channel_id", -1));
        // The channel button starts ChannelActivity with key_channel_id 10 and finishes the
        // article, so going back from the channel does not return here.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void articleWithoutLinkHidesFooterAndCloseGoesHome() {
        ArticleActivity activity = open(501);
        assertTrue(TestSupport.idleUntil(() -> text(activity, R.id.title).length() > 0));
        assertEquals("週末冷氣團南下", activity.getSupportActionBar().getTitle());
        // Article 501 has no link, and its footer is GONE rather than INVISIBLE, so it takes no
        // space.
        assertEquals(View.GONE, activity.findViewById(R.id.footer).getVisibility());
        activity.findViewById(R.id.close).performClick();
        // The close button starts MainActivity instead of returning to whatever opened the
        // article.
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadErrorsShowInTitleAndDialog() {
        // Names added to server.failing make the server fail requests to that endpoint, here the
        // article request.
        server.failing.add("article");
        ArticleActivity failed = open(501);
        assertTrue(TestSupport.idleUntil(() -> "連線錯誤".equals(String.valueOf(failed.getSupportActionBar().getTitle()))));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("網路連線不穩定，請稍候再試。", message(dialog));
        // failing is cleared before the retry button is pressed, so the retried request reaches a
        // working server and the title turns from the error title into the article's.
        server.failing.clear();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> "週末冷氣團南下".equals(String.valueOf(failed.getSupportActionBar().getTitle()))));

        // An article without its image field is a data error.
        server.replies.put("article", "{\"title\":\"無圖\",\"channel_id\":10,\"datetime\":\"2026-12-14 08:00\",\"content\":\"內文\"}");
        // open(501) now gets the body stored under "article" in server.replies. It parses as JSON
        // but has no image key, so the screen shows the data-error title, and only the message's
        // prefix is checked.
        ArticleActivity broken = open(501);
        assertTrue(TestSupport.idleUntil(() -> "資料錯誤".equals(String.valueOf(broken.getSupportActionBar().getTitle()))));
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("資料錯誤："));
    }
}
