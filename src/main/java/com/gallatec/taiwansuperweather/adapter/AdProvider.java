/*
 * Wraps the two ad SDKs behind a single listener shape. Each load method destroys the previous ad
 * of its kind, creates a new one, and maps the SDK callbacks onto AdLoadListener's onLoad, onClick
 * and onImpression. The fields hold at most one native, one float and one Facebook ad at a time,
 * and destroyAll and release tear them down. pickIndex is the static weighted draw that AdLoader
 * uses to choose among the sources.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.app.Activity;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.branelin.common.logging.BranelinLog;
import com.branelin.mobileads.BranelinErrorCode;
import com.branelin.mobileads.BranelinFloatAd;
import com.branelin.nativeads.BranelinNative;
import com.branelin.nativeads.NativeErrorCode;
import com.branelin.nativeads.NativeResponse;
import com.branelin.nativeads.RequestParameters;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import java.util.EnumSet;
import java.util.Random;

public class AdProvider {

    /**
     * Shared by all instances. It is created lazily on the first draw with a non-zero sum and
     * seeded from the clock.
     */
    private static Random random = null;
    private Activity activity;
    private BranelinNative branelinNative = null;
    private NativeResponse branelinResponse = null;
    private BranelinFloatAd floatAd = null;
    private NativeAdBase facebookAd = null;

    public AdProvider(Activity activity) {
        this.activity = activity;
    }

    public void release() {
        destroyAll();
        if (floatAd != null) {
            floatAd.destroy();
            floatAd = null;
        }
    }

    /**
     * Roulette draw: each index owns a slice of [0,1) proportional to its weight, and the first
     * slice whose upper bound exceeds the draw wins. Example: {50,30,20} gives bounds 0.5, 0.8 and
     * 1.0, so a draw of 0.65 fails 0.5, passes 0.8 and returns 1.
     */
    public static int pickIndex(int[] weight) { // 依權重及輪盤機率回傳廣告商索引
        int sum = 0;
        for (int i = 0; i < weight.length; i++) {
            sum += weight[i];
        }
        // An empty or all-zero array returns -1 without touching the random source.
        if (sum == 0) {
            Log.e("telratix", "ad:no");
            return -1; // sum-weight-zero
        }
        if (random == null) {
            random = new Random();
            random.setSeed(System.currentTimeMillis());
        }
        float draw = random.nextFloat();
        float bound = 0;
        for (int i = 0; i < weight.length; i++) {
            float per = weight[i] * 1.0f / sum;
            bound += per;
            // The per > 0 test stops a zero-weight index from winning, because its bound equals
            // the previous one, which the draw has already failed.
            if (per > 0 && draw < bound) {
                Log.e("telratix", "ad:" + i + ", s=" + draw);
                return i;
            }
        }
        // Reached only if float rounding leaves the last bound at or below the draw.
        Log.e("telratix", "ad:no, s=" + draw);
        return -1;
    }

    /**
     * Replaces any previous native ad, then requests a new one. The response is stored so later
     * click and impression events can pass it on. A null or already destroyed response is reported
     * as a failure.
     */
    public void loadNative(String adPosId, EnumSet<RequestParameters.NativeAdAsset> assets, Location location, final AdLoadListener<NativeResponse> listener) {
        if (branelinNative != null) {
            branelinNative.destroy();
            branelinNative = null;
            branelinResponse = null;
        }
        branelinNative = new BranelinNative(activity, adPosId, "native", new BranelinNative.BranelinNativeNetworkListener() {
            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                listener.onLoad(false, null);
            }
            @Override
            public void onNativeLoad(NativeResponse response) {
                branelinResponse = response;
                if (response == null || response.isDestroyed()) {
                    listener.onLoad(false, response);
                } else {
                    listener.onLoad(true, response);
                }
            }
        });
        branelinNative.setNativeEventListener(new BranelinNative.BranelinNativeEventListener() {
            @Override
            public void onNativeClick(View view) {
                listener.onClick(branelinResponse);
            }
            @Override
            public void onNativeImpression(View view) {
                listener.onImpression(branelinResponse);
            }
        });
        // Assets and location are added to the request only when they are non-null.
        RequestParameters.Builder builder = new RequestParameters.Builder();
        if (assets != null) builder.desiredAssets(assets);
        if (location != null) builder.location(location);
        branelinNative.makeRequest(builder.build());
    }

    /**
     * Replaces any previous float ad and reports success at once with the new object. A load
     * failure arrives later through onFloatAdFailed as onLoad(false). Only clicks, shown events
     * and failures are forwarded; the other float events do nothing.
     */
    public void loadFloat(String adPosId, final AdLoadListener<BranelinFloatAd> listener) {
        if (floatAd != null) {
            floatAd.destroy();
            floatAd = null;
        }
        floatAd = new BranelinFloatAd(activity, adPosId);
        floatAd.setFloatAdListener(new BranelinFloatAd.FloatAdListener() {
            @Override
            public void onFloatAdClicked(BranelinFloatAd ad) {
                listener.onClick(ad);
            }
            @Override
            public void onFloatAdCollapsed(BranelinFloatAd ad) {

            }
            @Override
            public void onFloatAdDismissed(BranelinFloatAd ad) {

            }
            @Override
            public void onFloatAdExpanded(BranelinFloatAd ad) {

            }
            @Override
            public void onFloatAdFailed(BranelinFloatAd ad, BranelinErrorCode errorCode) {
                listener.onLoad(false, ad);
            }
            @Override
            public void onFloatAdLoaded(BranelinFloatAd ad) {

            }
            @Override
            public void onFloatAdShown(BranelinFloatAd ad) {
                listener.onImpression(ad);
            }
        });
        listener.onLoad(true, floatAd);
    }

    public void registerNativeView(View layout, NativeResponse nativeResponse) {
        nativeResponse.registerViewForInteraction(layout);
    }

    /**
     * Replaces any previous Facebook ad with a NativeAd for adType 0 or a NativeBannerAd for
     * adType 1. Any other type throws IllegalArgumentException before a listener is set, which
     * leaves facebookAd null. Success is reported from onMediaDownloaded, not onAdLoaded.
     */
    public void loadFacebook(String adPosId, int adType, final AdLoadListener<Ad> listener) {
        if (facebookAd != null) {
            facebookAd.unregisterView();
            facebookAd.destroy();
            facebookAd = null;
        }
        if (adType == 0) { // Normal NativeAd
            facebookAd = new NativeAd(activity, adPosId);
        } else if (adType == 1) { // Banner NativeAd
            facebookAd = new NativeBannerAd(activity, adPosId);
        } else
            throw new IllegalArgumentException("Wrong type");
        facebookAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdClicked(Ad ad) {
                listener.onClick(ad);
            }
            @Override
            public void onAdLoaded(Ad ad) { }
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("telratix", "Facebook Native Ad Error: " + adError.getErrorMessage());
                BranelinLog.e("Facebook Native Ad: " + adError.getErrorMessage());
                listener.onLoad(false, ad);
            }
            @Override
            public void onLoggingImpression(Ad ad) {
                listener.onImpression(ad);
            }
            @Override
            public void onMediaDownloaded(Ad ad) {
                listener.onLoad(true, ad);
            }
        });
        facebookAd.loadAd();
    }

    /**
     * Chooses the registration overload by ad type. A NativeAd with a mediaView registers
     * mediaView and imageView, while a NativeAd without one and a NativeBannerAd register
     * iconView. A null nativeViews or any other ad type only logs.
     */
    public void registerFacebookViews(AdLoader.NativeViews nativeViews, NativeAdBase ad) {
        if (nativeViews != null) {
            if (ad instanceof NativeAd) { // Normal NativeAd
                if (nativeViews.mediaView != null) {
                    Log.e("telratix", "setFbTrackingView 1");
                    ((NativeAd) ad).registerViewForInteraction(
                            nativeViews.mainView,
                            nativeViews.mediaView,
                            nativeViews.imageView,
                            nativeViews.clickableViews);
                } else {
                    Log.e("telratix", "setFbTrackingView 2");
                    ((NativeAd) ad).registerViewForInteraction(
                            nativeViews.mainView,
                            nativeViews.iconView,
                            nativeViews.clickableViews);
                }
            } else if (ad instanceof NativeBannerAd) { // Banner NativeAd
                Log.e("telratix", "setFbTrackingView 3");
                ((NativeBannerAd) ad).registerViewForInteraction(
                        nativeViews.mainView,
                        nativeViews.iconView,
                        nativeViews.clickableViews);
            } else {
                Log.e("telratix", "setFbTrackingView 4");
            }
        } else {
            Log.e("telratix", "setFbTrackingView 5");
        }
    }

    /**
     * Tears down the Facebook and native ads but leaves the float ad, which release also destroys.
     * The Facebook ad is unregistered from its views before it is destroyed.
     */
    public void destroyAll() {
        if (facebookAd != null) {
            facebookAd.unregisterView();
            facebookAd.destroy();
            facebookAd = null;
        }
        if (branelinNative != null) {
            branelinNative.destroy();
            branelinNative = null;
            branelinResponse = null;
        }
    }

    /**
     * When success is false, t may be null or an unusable object; the native failure path, for
     * example, passes null.
     */
    public interface AdLoadListener<T> // 廣告平台動作回調
    {
        void onLoad(boolean success, T t);

        void onClick(T t);

        void onImpression(T t);
    }
}
