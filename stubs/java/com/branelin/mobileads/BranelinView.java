package com.branelin.mobileads;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branelin.nativeads.BranelinNative;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: the banner view. It makes no network
 * request; loadAd() answers on the main looper with a plain ad, a text naming the placement (no
 * image), reported as loaded and then as shown; or with NO_FILL while a test has set
 * BranelinNative.noFill. A tap on the ad reports a click.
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
    private FloatAdListener floatAdListener;
    private String adBannerId;

    public BranelinView(Context context) {
        super(context);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        bannerAdListener = listener;
    }

    public void setFloatAdListener(FloatAdListener listener) {
        floatAdListener = listener;
    }

    public void setAdBannerId(String adBannerId) {
        this.adBannerId = adBannerId;
    }

    /** Request settings the plain ad does not depend on. */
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
                if (bannerAdListener == null) return;
                if (BranelinNative.noFill) {
                    bannerAdListener.onBannerFailed(BranelinView.this, BranelinErrorCode.NO_FILL);
                    return;
                }
                removeAllViews();
                final TextView ad = new TextView(getContext());
                ad.setText("Branelin 廣告 " + adBannerId);
                ad.setGravity(Gravity.CENTER);
                ad.setBackgroundColor(0xffffffff);
                ad.setTextColor(0xff000000);
                ad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bannerAdListener != null) bannerAdListener.onBannerClicked(BranelinView.this);
                    }
                });
                addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                bannerAdListener.onBannerLoaded(BranelinView.this);
                if (floatAdListener != null) floatAdListener.onFloatAdContentReady(BranelinView.this);
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        bannerAdListener = null;
        floatAdListener = null;
        removeAllViews();
    }
}
