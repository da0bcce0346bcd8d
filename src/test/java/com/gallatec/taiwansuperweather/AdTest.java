/*
 * Robolectric tests of AdLoader against StubApiServer. Each test builds a loader from a weights
 * key, a native id and a Facebook id, calls loadAds, and waits with TestSupport.idleUntil until
 * the listener records a failure code or a rendered native response. The providers the roulette
 * tried are read back from ERROR log lines tagged telratix that start with "ad:". The last two
 * tests open the channel, article and dashboard screens and check what their ad rows and panels
 * show on fill and on no fill. setUp and tearDown both clear BranelinNative.noFill, so one test's
 * no-fill switch never carries into the next.
 */
package com.gallatec.taiwansuperweather;

import static com.gallatec.taiwansuperweather.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branelin.mobileads.BranelinFloatAd;
import com.branelin.mobileads.BranelinView;
import com.branelin.nativeads.BranelinNative;
import com.branelin.nativeads.NativeResponse;
import com.facebook.ads.NativeAdBase;
import com.gallatec.taiwansuperweather.adapter.AdLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weatherapi.StubApiServer;

/**
 * Ad networks: the Branelin stand-in fills every load with a plain ad naming its placement (until a
 * test sets its no-fill switch); Facebook Audience Network reports an error on the JVM, a failing network.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /**
     * Serves the app's API calls; tests change its replies and its failing set, and read its log
     * of requests.
     */
    private StubApiServer server;
    /**
     * Codes passed to onAdFailed, in arrival order, shared by every loader a test builds.
     */
    private final List<Integer> failures = new ArrayList<>();
    /**
     * Native responses the listener was asked to render; each successful native load adds one.
     */
    private final List<NativeResponse> rendered = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.host();
        // Clears static state left by earlier tests, so their places, settings or caches cannot
        // change what these loads do.
        AppState.reset();
        BranelinNative.noFill = false;
    }

    @After
    public void tearDown() {
        BranelinNative.noFill = false;
    }

    /**
     * Builds a loader on a fresh activity. A null nativeId or facebookId leaves that provider
     * without an id, and the tests use this to keep it from being tried. The listener throws on a
     * float ad or on a Facebook bind, because these loads must never reach either.
     */
    private AdLoader loader(String weightsKey, String nativeId, String facebookId) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new AdLoader.Builder(activity).setApiKey(weightsKey).setNativeAd(nativeId, null)
                .setFacebook(facebookId, 0).setListener(new AdLoader.AdCallback() {
                    @Override
                    public void onAdFailed(int code, String error) {
                        failures.add(code);
                    }

                    @Override
                    public void onAdImpression(int providerIndex) {
                    }

                    @Override
                    public void onAdClick(int providerIndex) {
                    }

                    @Override
                    public void onFloatAd(BranelinFloatAd floatAd) {
                        throw new AssertionError("no float ad id");
                    }

                    @Override
                    public AdLoader.NativeViews bindFacebook(NativeAdBase nativeAd) {
                        throw new AssertionError("no Facebook ad loads on the JVM");
                    }

                    @Override
                    public View renderNative(NativeResponse nativeAd) {
                        rendered.add(nativeAd);
                        // Returning a view counts as a rendered ad. After it the loader tries no
                        // other provider, so the picks end with "0".
                        return new View(activity);
                    }
                }).build();
    }

    /** Providers the roulette picked, in order ("0" native, "2" Facebook, "no" none left). */
    private static List<String> picks() {
        List<String> picks = new ArrayList<>();
        // Example: a message "ad:2 ..." yields "2" through the replaceAll, and "ad:no" yields
        // "no". Lines of other levels or other prefixes are skipped.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("telratix")) {
            if (item.type == Log.ERROR && item.msg.startsWith("ad:")) picks.add(item.msg.replaceAll("ad:(\\w+).*", "$1"));
        }
        return picks;
    }

    @Test
    public void failureCodesReachTheListener() {
        // The first load fails on the weights request itself. A JSON array and then an object
        // naming only A give the next two failures, and the final check pins their codes as 1, 2
        // and 3 in that order.
        server.failing.add("channel_ad_percent");
        loader("channel_ad_percent", "NATIVE", "FB").loadAds();
        // Waiting for each failure before changing the server's reply keeps every load paired with
        // the reply it was meant to get.
        assertTrue(TestSupport.idleUntil(() -> failures.size() == 1));
        server.failing.clear();
        server.replies.put("channel_ad_percent", "[40, 20, 40]");
        loader("channel_ad_percent", "NATIVE", "FB").loadAds();
        assertTrue(TestSupport.idleUntil(() -> failures.size() == 2));
        server.replies.put("channel_ad_percent", "{\"A\": {\"per\": 40}}");
        loader("channel_ad_percent", "NATIVE", "FB").loadAds();
        assertTrue(TestSupport.idleUntil(() -> failures.size() == 3));
        assertEquals("[1, 2, 3]", failures.toString());
        assertTrue(rendered.isEmpty());
    }

    @Test
    public void aFailingNetworkFallsBackToTheNext() {
        // Native and Facebook weigh the same: whichever the roulette picks first, Facebook fails and
        // the native ad is rendered. Reloads (with the weights fetched once) until Facebook came first.
        AdLoader loader = loader("channel_ad_percent", "NATIVE", "FB");
        // Holds the provider each load tried first. The loop ends once "2" appears or after 30
        // loads, so a long run of native-first picks ends the loop instead of hanging it.
        List<String> first = new ArrayList<>();
        for (int i = 1; i <= 30 && !first.contains("2"); i++) {
            ShadowLog.clear();
            loader.loadAds();
            // n copies i because a lambda can only capture an effectively final value; load i has
            // finished when the i-th render arrives.
            int n = i;
            assertTrue(TestSupport.idleUntil(() -> rendered.size() == n));
            List<String> picks = picks();
            // Only two orders are allowed: native alone, or Facebook failing and then native. With
            // equal weights, 30 native-first loads in a row has a chance of 2 to the power -30.
            assertTrue(picks.toString(), picks.equals(Arrays.asList("0")) || picks.equals(Arrays.asList("2", "0")));
            first.add(picks.get(0));
        }
        assertTrue(first.contains("2"));
        assertTrue(failures.isEmpty());
        // Only one weights request goes out across all reloads, because the loader keeps the
        // weights it fetched.
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("GET /channel_ad_percent")).count());
    }

    @Test
    public void weightsAndIdsDecideWhichProvidersAreTried() {
        // With no fill every provider fails, so the loader walks through all of them and reports a
        // code after the last.
        BranelinNative.noFill = true;
        // Every provider with a weight and an id is tried once, then code 4.
        AdLoader both = loader("ad_percent", "NATIVE", "FB");
        both.loadAds();
        assertTrue(TestSupport.idleUntil(() -> failures.size() == 1));
        assertTrue(server.requests.contains("GET /ad_percent"));
        List<String> picks = picks();
        // Three picks: "0" and "2" in either order, then "no" once none are left.
        assertEquals(3, picks.size());
        assertTrue(picks.containsAll(Arrays.asList("0", "2", "no")));

        // A provider without an id, or with weight 0 on the server, is never tried.
        ShadowLog.clear();
        loader("channel_ad_percent", "NATIVE", null).loadAds();
        assertTrue(TestSupport.idleUntil(() -> failures.size() == 2));
        // Facebook has no id here, so only the native provider is picked before "no".
        assertEquals("[0, no]", picks().toString());
        ShadowLog.clear();
        // A at weight 0 keeps the native provider out even though it has an id, which leaves
        // Facebook as the only provider.
        server.replies.put("channel_ad_percent", "{\"A\": {\"per\": 0}, \"Y\": {\"per\": 50}, \"F\": {\"per\": 50}}");
        loader("channel_ad_percent", "NATIVE", "FB").loadAds();
        assertTrue(TestSupport.idleUntil(() -> failures.size() == 3));
        assertEquals("[2, no]", picks().toString());

        // A reload uses the weights fetched before and tries the failed providers again.
        ShadowLog.clear();
        // Request count before the reload; an equal count afterwards shows that no new weights
        // request was sent.
        int requests = server.requests.size();
        both.loadAds();
        assertTrue(TestSupport.idleUntil(() -> failures.size() == 4));
        assertEquals(3, picks().size());
        assertEquals(requests, server.requests.size());
        // All four loads ended with code 4, after running out of providers.
        assertEquals("[4, 4, 4, 4]", failures.toString());
        assertTrue(rendered.isEmpty());
    }

    @Test
    public void withEveryNetworkFailingTheRowFallsBackToRateUsAndThePanelEmpties() {
        // No provider fills here, so the channel's ad row and the article's ad panel must show
        // their fallbacks.
        BranelinNative.noFill = true;
        ChannelActivity channel = ChannelTest.open(10).get();
        RecyclerView list = channel.findViewById(R.id.list);
        // Position 1 of the channel list is the ad row. The test waits until that row is bound and
        // the roulette has logged "no".
        assertTrue(TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null && picks().contains("no")));
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("臺灣超威的", text(row, R.id.title));
        assertEquals("若喜歡我們的APP，請給我們五星評價➔點我評分", text(row, R.id.description));
        row.performClick();
        assertEquals(Uri.parse("market://details?id=com.gallatec.taiwansuperweather"),
                Shadows.shadowOf(channel).getNextStartedActivity().getData());

        ShadowLog.clear();
        ArticleActivity article = ArticleTest.open(501);
        assertTrue(TestSupport.idleUntil(() -> picks().contains("no")));
        // After "no", the article hides its loading indicator and sponsor label and leaves the ad
        // title empty.
        assertEquals(View.INVISIBLE, article.findViewById(R.id.ad_loading).getVisibility());
        assertEquals(View.INVISIBLE, article.findViewById(R.id.ad_sponsor).getVisibility());
        assertEquals("", text(article, R.id.ad_title));
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp")
    public void dashboardShowsMurmurHeaderAndFloatAds() throws Exception {
        TestSupport.grantLocation();
        AppState.places("臺北市", "中正區");
        // The server marks a murmur that an ad may replace with this prefix.
        String weather = new String(new URL(server.url("daily_weather_via_town?county=" + URLEncoder.encode("臺北市", "UTF-8")
                + "&township=" + URLEncoder.encode("中正區", "UTF-8"))).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The real weather reply is fetched once and served again with every "murmur" value
        // prefixed; the rest of the reply is unchanged.
        server.replies.put("daily_weather_via_town", weather.replace("\"murmur\":\"", "\"murmur\":\"去去武器走-"));
        // A alone at weight 100 sends the home placements to the native provider, which fills both
        // the murmur and the header panel.
        server.replies.put("home_ad_percent", "{\"A\": {\"per\": 100}, \"Y\": {\"per\": 0}, \"F\": {\"per\": 0}}");
        MainActivity main = dashboard();
        // A filled murmur ad shows "[贊助] " before the placement's text, in place of the server's
        // murmur.
        assertTrue(TestSupport.idleUntil(() -> text(main, R.id.murmur).equals("[贊助] 廣告版位 BRANELIN_MURMUR_UNIT_ID")));
        assertTrue(TestSupport.idleUntil(() -> text(main, R.id.ad_title).equals("Branelin 廣告 BRANELIN_HOME_UNIT_ID")));
        assertEquals("廣告版位 BRANELIN_HOME_UNIT_ID", text(main, R.id.ad_content));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ad_sponsor).getVisibility());

        // The float ad: the header panel hides; it shows over the content once the details reach the bottom.
        server.replies.put("home_ad_percent", "{\"A\": {\"per\": 0}, \"Y\": {\"per\": 100}, \"F\": {\"per\": 0}}");
        // Y alone at weight 100 leads to the float ad. The header panel's parent turns invisible,
        // and the float ad appears only after the details are scrolled.
        MainActivity second = dashboard();
        View adLayout = (View) second.findViewById(R.id.ad_panel).getParent();
        assertTrue(TestSupport.idleUntil(() -> adLayout.getVisibility() == View.INVISIBLE));
        ViewGroup content = second.findViewById(android.R.id.content);
        View detail = second.findViewById(R.id.detail);
        // Scrolling by the detail view's own height takes the details to their bottom.
        scroll(detail, detail.getHeight());
        assertTrue(TestSupport.idleUntil(() -> floatAd(content) != null && floatAd(content).getHeight() > 1));
        assertEquals("Branelin 廣告 BRANELIN_HOME_SECONDARY_UNIT_ID", ((TextView) floatAd(content).getChildAt(0)).getText().toString());
        // the full width at the ad's 320:180
        assertEquals(content.getWidth() * 180 / 320, floatAd(content).getHeight());
        // Scrolling back to the top removes the float ad from the content view again.
        scroll(detail, 0);
        assertTrue(TestSupport.idleUntil(() -> floatAd(content) == null));

        // No fill: the murmur is the server's own text and the header panel empties.
        BranelinNative.noFill = true;
        server.replies.put("home_ad_percent", "{\"A\": {\"per\": 100}, \"Y\": {\"per\": 0}, \"F\": {\"per\": 0}}");
        // With no fill, the server's murmur text is shown unchanged, and the panel's sponsor label
        // is hidden.
        MainActivity third = dashboard();
        assertTrue(TestSupport.idleUntil(() -> text(third, R.id.murmur).equals("晴天，氣溫25度")));
        assertTrue(TestSupport.idleUntil(() -> third.findViewById(R.id.ad_sponsor).getVisibility() == View.INVISIBLE));
        assertEquals("", text(third, R.id.ad_title));
    }

    private static MainActivity dashboard() {
        // The county and township extras open the dashboard on that place.
        return DashboardTest.open(new Intent().putExtra("county", "臺北市").putExtra("township", "中正區")).get();
    }

    /**
     * Scrolls as a finger would. A device's view root tells the scroll listeners on its next frame;
     * Robolectric draws no frames, so the test tells them.
     */
    private static void scroll(View view, int y) {
        view.scrollTo(0, y);
        // dispatchOnScrollChanged is not public, so it is called by reflection. Without this call
        // the app's scroll listeners never see the scroll, and the float ad would never show or
        // hide.
        ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /** The float ad's view when it is the top child of the activity content, else null. */
    private static BranelinView floatAd(ViewGroup content) {
        // Only the last child is checked, because the float ad is added on top of the content. Any
        // other top child means no float ad is showing.
        View top = content.getChildAt(content.getChildCount() - 1);
        return top instanceof BranelinView ? (BranelinView) top : null;
    }
}
