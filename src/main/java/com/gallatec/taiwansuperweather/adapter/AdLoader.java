/*
 * Picks one of three ad sources for each load by a weighted random draw, and falls back to the
 * others when one fails. The weights come from a JSON config that is fetched once per reset.
 * serverWeights keeps the fetched copy, while activeWeights is the working copy that rollAndLoad
 * zeroes as sources fail, so each loadAds starts again from the fetched values. AdProvider does
 * the SDK work, and every outcome reaches the caller through AdCallback: view rendering and
 * binding, the float ad, impressions, clicks and numbered failures. Build with Builder, call
 * loadAds, and call reset or invalidate to force a new fetch.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.app.Activity;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import app.http.ApiRequest;
import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.ResponseCallback;

import com.branelin.mobileads.BranelinFloatAd;
import com.branelin.nativeads.NativeResponse;
import com.branelin.nativeads.RequestParameters;
import com.facebook.ads.Ad;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.gallatec.taiwansuperweather.app.BaseActivity;

import java.util.EnumSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader {

    private Activity activity;
    private AdCallback listener;

    /**
     * Both arrays use slot 0 for native, 1 for float and 2 for Facebook. Null means the config has
     * not been fetched or the last fetch failed, and loadAds uses that to decide whether to fetch.
     */
    private int[] serverWeights = null;
    private int[] activeWeights = null;

    private Location location;
    private EnumSet<RequestParameters.NativeAdAsset> nativeAssets;
    private String nativeAdId;
    private String bannerId;
    private String floatAdId;
    private String facebookId;
    private int fbAdType;
    private String configKey;
    private String adapterTag;
    /**
     * Owns the SDK ad objects; rollAndLoad creates them through it and the reset methods tear them
     * down through it.
     */
    private AdProvider adProvider;

    private AdLoader(Builder builder) {
        activity = builder.activity;
        configKey = builder.apiKey;
        listener = builder.listener;
        location = builder.location;
        nativeAdId = builder.nativeId;
        nativeAssets = builder.nativeAssets;
        facebookId = builder.facebookId;
        fbAdType = builder.fbAdType;
        bannerId = builder.bannerId;
        floatAdId = builder.floatId;
        // An empty or unset tag falls back to "ad_adapter", so analytics events always carry a
        // non-empty tag.
        adapterTag = TextUtils.isEmpty(builder.adapterTag) ? "ad_adapter" : builder.adapterTag;
        adProvider = new AdProvider(activity);
    }

    /**
     * Fetches the config named by configKey and starts the first draw on success. Failure codes
     * sent to onAdFailed are 1 for an HTTP failure, 2 when the body is not a JSON object, and 3
     * when a key or its "per" int is missing. In each failure case both arrays are nulled, so the
     * next loadAds fetches again.
     */
    private void requestWeights() {// 讀取網路組態以取得每個廣告商配置機率
        ApiRequest.init(activity, "https://api.forecast.example/");
        ApiRequest.get(configKey)
                .send(new ResponseCallback() {
                    @Override
                    public void onSuccess(HttpRequest request, HttpResult result) {
                        if (!result.isJsonObject()) {
                            serverWeights = null;
                            activeWeights = null;
                            listener.onAdFailed(2, result.getData().getClass().getName() + " is not a JSONObject");
                            return;
                        }
                        // The arrays are allocated only when null; after a successful fetch they
                        // are reused and overwritten in place.
                        if (serverWeights == null) {
                            serverWeights = new int[3];
                            activeWeights = new int[3];
                        }
                        JSONObject config = result.getJsonObject();
                        try {
                            // 每個廣告商的配置機率
                            serverWeights[0] = config.getJSONObject("A").getInt("per"); // NaTiVe
                            serverWeights[1] = config.getJSONObject("Y").getInt("per"); // Float
                            serverWeights[2] = config.getJSONObject("F").getInt("per"); // FaceBook
                            // 沒有廣告 ID 就不要轉該廣告商
                            if (nativeAdId == null) serverWeights[0] = 0;
                            if (facebookId == null) serverWeights[2] = 0;
                            // The float slot survives only if a banner or float id was given. A
                            // source with no id gets weight 0, so pickIndex can never choose it.
                            if (bannerId == null && floatAdId == null) serverWeights[1] = 0;
                            // 初始權重
                            activeWeights[0] = serverWeights[0];
                            activeWeights[1] = serverWeights[1];
                            activeWeights[2] = serverWeights[2];
                            rollAndLoad(activeWeights);
                        } catch (JSONException e) {
                            serverWeights = null;
                            activeWeights = null;
                            listener.onAdFailed(3, e.toString());
                        }
                    }
                    @Override
                    public void onFailure(HttpRequest request, int code, String message, HttpResult result) {
                        serverWeights = null;
                        activeWeights = null;
                        listener.onAdFailed(1, message);
                    }
                });
    }

    /**
     * Destroys the current native and Facebook ads before drawing, but not the float ad. With a
     * cached config it restores the working weights from serverWeights and draws at once.
     * Otherwise the draw happens later, inside the HTTP success callback.
     */
    public void loadAds() { // 重新開始讀取，如果有設定檔就直接使用，無則重新讀取
        adProvider.destroyAll();
        if (serverWeights == null) { // 尚未讀取廣告配置
            requestWeights();
        } else {
            activeWeights[0] = serverWeights[0];
            activeWeights[1] = serverWeights[1];
            activeWeights[2] = serverWeights[2];
            rollAndLoad(activeWeights);
        }
    }

    /**
     * Forgets the config so the next loadAds refetches, and destroys the native and Facebook ads;
     * the float ad is kept.
     */
    public void reset() {
        serverWeights = null;
        activeWeights = null;
        adProvider.destroyAll();
    }

    /**
     * Used only when a native request is built, so it affects the next native load and not one
     * already sent.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Same effect as reset, going through adProvider.release, which also destroys the float ad.
     */
    public void invalidate() {
        serverWeights = null;
        activeWeights = null;
        adProvider.release();
    }

    /**
     * Events are logged only when the host is a BaseActivity; with any other Activity they are
     * dropped.
     */
    private void trackEvent(String event) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).logEvent(adapterTag, event);
        }
    }

    /**
     * Draws a source from weight and loads it. On a load failure it zeroes that source's slot in
     * the same array and draws again, so a failed source is not drawn again until loadAds restores
     * the weights. Example: weights {60,0,40} with a failed native load become {0,0,40}, so
     * Facebook is then drawn with certainty. If that also fails, every slot is zero, pickIndex
     * returns -1, and onAdFailed gets code 4.
     */
    private void rollAndLoad(final int[] weight) {
        int provider = AdProvider.pickIndex(weight);
        switch (provider) {
            case 0: { // NaTiVe
                trackEvent("ad2_request");
                adProvider.loadNative(nativeAdId, nativeAssets, location, new AdProvider.AdLoadListener<NativeResponse>() {
                    @Override
                    public void onImpression(NativeResponse response) {
                        trackEvent("ad2_impression");
                        listener.onAdImpression(0);
                    }
                    @Override
                    public void onClick(NativeResponse response) {
                        trackEvent("ad2_click");
                        listener.onAdClick(0);
                    }
                    @Override
                    public void onLoad(boolean ok, NativeResponse response) {
                        trackEvent(ok ? "ad2_ok" : "ad2_fail");
                        if (ok) {
                            // The caller builds the native layout, which is then handed back to
                            // the response for interaction registration.
                            View adView = listener.renderNative(response);
                            adProvider.registerNativeView(adView, response);
                        } else {
                            weight[0] = 0;
                            rollAndLoad(weight);
                        }
                    }
                });
                break;
            }
            case 1: { // Float
                trackEvent("ad2_float_request");
                // AdProvider.loadFloat reports success at once with the newly created ad, so
                // onFloatAd runs before any later onFloatAdFailed. That later failure still zeroes
                // slot 1 and triggers another draw.
                adProvider.loadFloat(floatAdId, new AdProvider.AdLoadListener<BranelinFloatAd>() {
                    @Override
                    public void onImpression(BranelinFloatAd ad) {
                        trackEvent("ad2_float_impression");
                        // The float ad reports index 3 to the callback, although it occupies slot
                        // 1 in the weights.
                        listener.onAdImpression(3);
                    }
                    @Override
                    public void onClick(BranelinFloatAd ad) {
                        trackEvent("ad2_float_click");
                        listener.onAdClick(3);
                    }
                    @Override
                    public void onLoad(boolean ok, BranelinFloatAd ad) {
                        trackEvent(ok ? "ad2_ok" : "ad2_fail");
                        if (ok) {
                            listener.onFloatAd(ad);
                        } else {
                            weight[1] = 0;
                            rollAndLoad(weight);
                        }
                    }
                });
                break;
            }
            case 2: { // FaceBook
                trackEvent("fb_request");
                adProvider.loadFacebook(facebookId, fbAdType, new AdProvider.AdLoadListener<Ad>() {
                    @Override
                    public void onImpression(Ad ad) {
                        trackEvent("fb_impression");
                        listener.onAdImpression(2);
                    }
                    @Override
                    public void onClick(Ad ad) {
                        trackEvent("fb_click");
                        listener.onAdClick(2);
                    }
                    @Override
                    public void onLoad(boolean ok, Ad ad) {
                        trackEvent(ok ? "fb_ok" : "fb_fail");
                        if (ok && (ad instanceof NativeAd)) {
                            NativeAdBase nativeAd = (NativeAdBase) ad;
                            // The caller returns the views to bind, and AdProvider chooses the
                            // registration overload from which of them are set.
                            adProvider.registerFacebookViews(listener.bindFacebook(nativeAd), nativeAd);
                        } else {
                            weight[2] = 0;
                            rollAndLoad(weight);
                        }
                    }
                });
                break;
            }
            default: {
                // Reached when pickIndex returns -1, meaning every remaining weight is zero.
                listener.onAdFailed(4, "rollingTheDice return: " + provider);
                break;
            }
        }
    }

    /**
     * Carries the views a Facebook native ad is bound to. The icon constructor leaves mediaView
     * null, and the media constructor sets it; registerFacebookViews checks mediaView to choose
     * between the media and icon overloads for a NativeAd.
     */
    public static class NativeViews {
        public List<View> clickableViews;
        public MediaView mediaView;
        public ImageView imageView;
        public AdIconView iconView;
        public View mainView;

        public NativeViews(View main, AdIconView icon, List<View> clickable) {
            mainView = main;
            iconView = icon;
            clickableViews = clickable;
        }
        public NativeViews(View main, MediaView media, ImageView image, List<View> clickable) {
            mainView = main;
            mediaView = media;
            imageView = image;
            clickableViews = clickable;
        }
    }

    /**
     * Host-side hooks. renderNative and bindFacebook must return views ready for registration; if
     * bindFacebook returns null, AdProvider only logs and registers nothing.
     */
    public interface AdCallback // 廣告平台結果回調
    {
        void onAdFailed(int failureCode, String error); // 廣告位置請求失敗時
        void onAdImpression(int providerIndex); // 0=Native, 2=Facebook, 3=Float
        void onAdClick(int providerIndex);
        void onFloatAd(BranelinFloatAd floatAd);
        NativeViews bindFacebook(NativeAdBase nativeAd);
        View renderNative(NativeResponse nativeAd);
    }

    /**
     * Every setter is optional, and an unset id leaves that source's weight at zero after the
     * config fetch. The listener must be set before loadAds, since results are sent to it
     * directly.
     */
    public static final class Builder {
        private Activity activity;
        private Location location;
        private String nativeId;
        private String facebookId;
        private EnumSet<RequestParameters.NativeAdAsset> nativeAssets;
        private String floatId;
        private String apiKey;
        private String bannerId;
        private int fbAdType;
        private String adapterTag;
        private AdCallback listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }
        public Builder setListener(AdCallback listener) {
            this.listener = listener;
            return this;
        }
        public Builder setApiKey(String configKey) {
            this.apiKey = configKey;
            return this;
        }
        public Builder setAdapterTag(String adPlacementTag) {
            this.adapterTag = adPlacementTag;
            return this;
        }
        public Builder setNativeAd(String nativeAdUnitId, EnumSet<RequestParameters.NativeAdAsset> assets) {
            this.nativeId = nativeAdUnitId;
            this.nativeAssets = assets;
            return this;
        }
        public Builder setFloatAd(String floatAdUnitId) {
            this.floatId = floatAdUnitId;
            return this;
        }
        /**
         * fbNativeAdType is 0 for NativeAd or 1 for NativeBannerAd. Any other value makes
         * loadFacebook throw IllegalArgumentException when Facebook is drawn.
         */
        public Builder setFacebook(String fbAdUnitId, int fbNativeAdType) {
            this.facebookId = fbAdUnitId;
            this.fbAdType = fbNativeAdType;
            return this;
        }
        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
