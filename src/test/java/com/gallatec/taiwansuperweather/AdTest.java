package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.branelin.mobileads.BranelinFloatAd;
import com.branelin.nativeads.NativeResponse;
import com.facebook.ads.NativeAdBase;
import com.gallatec.taiwansuperweather.adapter.AdLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weatherapi.StubApiServer;

/**
 * Ad provider choice and failures. On the JVM no network fills: the Branelin stand-in answers no
 * fill and Facebook Audience Network reports an error, as on a device without fill.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    private StubApiServer server;
    private final List<Integer> failures = new ArrayList<>();
    private String floatId;
    private final List<BranelinFloatAd> floatAds = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.host();
    }

    private AdLoader loader(String weightsKey, String nativeId, String facebookId) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new AdLoader.Builder(activity).setApiKey(weightsKey).setNativeAd(nativeId, null)
                .setFacebook(facebookId, 0).setFloatAd(floatId).setListener(new AdLoader.AdCallback() {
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
                        floatAds.add(floatAd);
                    }

                    @Override
                    public AdLoader.NativeViews bindFacebook(NativeAdBase nativeAd) {
                        throw new AssertionError("no Facebook ad loads on the JVM");
                    }

                    @Override
                    public View renderNative(NativeResponse nativeAd) {
                        throw new AssertionError("the Branelin stand-in never fills");
                    }
                }).build();
    }

    /** Providers the roulette picked, in order ("0" native, "2" Facebook, "no" none left). */
    private static List<String> picks() {
        List<String> picks = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("telratix")) {
            if (item.type == Log.ERROR && item.msg.startsWith("ad:")) picks.add(item.msg.replaceAll("ad:(\\w+).*", "$1"));
        }
        return picks;
    }

    @Test
    public void failureCodesReachTheListener() {
        server.failing.add("channel_ad_percent");
        loader("channel_ad_percent", "NATIVE", "FB").loadAds();
        assertTrue(TestSupport.idleUntil(() -> failures.size() == 1));
        server.failing.clear();
        server.replies.put("channel_ad_percent", "[40, 20, 40]");
        loader("channel_ad_percent", "NATIVE", "FB").loadAds();
        assertTrue(TestSupport.idleUntil(() -> failures.size() == 2));
        server.replies.put("channel_ad_percent", "{\"A\": {\"per\": 40}}");
        loader("channel_ad_percent", "NATIVE", "FB").loadAds();
        assertTrue(TestSupport.idleUntil(() -> failures.size() == 3));
        server.replies.clear();
        loader("channel_ad_percent", "NATIVE", "FB").loadAds();
        assertTrue(TestSupport.idleUntil(() -> failures.size() == 4));
        assertEquals("[1, 2, 3, 4]", failures.toString());
    }

    @Test
    public void weightsAndIdsDecideWhichProvidersAreTried() {
        // Every provider with a weight and an id is tried once, then code 4.
        AdLoader both = loader("ad_percent", "NATIVE", "FB");
        both.loadAds();
        assertTrue(TestSupport.idleUntil(() -> failures.size() == 1));
        assertTrue(server.requests.contains("GET api.forecast.example/ad_percent"));
        List<String> picks = picks();
        assertEquals(3, picks.size());
        assertTrue(picks.containsAll(Arrays.asList("0", "2", "no")));

        // A provider without an id, or with weight 0 on the server, is never tried.
        ShadowLog.clear();
        loader("channel_ad_percent", "NATIVE", null).loadAds();
        assertTrue(TestSupport.idleUntil(() -> failures.size() == 2));
        assertEquals("[0, no]", picks().toString());
        ShadowLog.clear();
        server.replies.put("channel_ad_percent", "{\"A\": {\"per\": 0}, \"Y\": {\"per\": 50}, \"F\": {\"per\": 50}}");
        loader("channel_ad_percent", "NATIVE", "FB").loadAds();
        assertTrue(TestSupport.idleUntil(() -> failures.size() == 3));
        assertEquals("[2, no]", picks().toString());

        // A reload uses the weights fetched before and tries the failed providers again.
        ShadowLog.clear();
        int requests = server.requests.size();
        both.loadAds();
        assertTrue(TestSupport.idleUntil(() -> failures.size() == 4));
        assertEquals(3, picks().size());
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void floatAdIsHandedToTheCaller() {
        floatId = "FLOAT";
        server.replies.put("home_ad_percent", "{\"A\": {\"per\": 0}, \"Y\": {\"per\": 100}, \"F\": {\"per\": 0}}");
        loader("home_ad_percent", "NATIVE", "FB").loadAds();
        assertTrue(TestSupport.idleUntil(() -> floatAds.size() == 1));
        assertTrue(failures.isEmpty());
    }
}
