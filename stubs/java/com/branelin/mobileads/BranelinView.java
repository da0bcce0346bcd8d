package com.branelin.mobileads;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: the banner view. It makes no network
 * request and shows nothing; loadAd() reports onBannerFailed(NO_FILL) on the main looper.
 */
public class BranelinView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(BranelinView banner);

        void onBannerFailed(BranelinView banner, BranelinErrorCode errorCode);

        void onBannerClicked(BranelinView banner);

        void onBannerExpanded(BranelinView banner);

        void onBannerCollapsed(BranelinView banner);
    }

    public interface FloatAdListener {
        void onFloatAdContentReady(BranelinView banner);

        void onFloatAdExit(BranelinView banner);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerAdListener bannerAdListener;
    private boolean destroyed;

    public BranelinView(Context context) {
        super(context);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        bannerAdListener = listener;
    }

    /** The stand-in never loads a float ad, so the listener is never called. */
    public void setFloatAdListener(FloatAdListener listener) {
    }

    /** No request is made, so the request settings below are not kept. */
    public void setAdBannerId(String adBannerId) {
    }

    public void setAdBannerSize(String adBannerSize) {
    }

    public void setKeywords(String keywords) {
    }

    public void setLocation(Location location) {
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && bannerAdListener != null) {
                    bannerAdListener.onBannerFailed(BranelinView.this, BranelinErrorCode.NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        bannerAdListener = null;
        removeAllViews();
    }
}
