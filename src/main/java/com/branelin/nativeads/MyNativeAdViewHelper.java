/*
 * Binds native ad responses to views. prepare registers a view with an impression tracker shared
 * per Context, unless the response overrides impression tracking, and then calls response.prepare.
 * Each show method calls prepare and then renders one part of the response through a ViewBinder
 * built for that part. Trackers sit in a WeakHashMap keyed by Context, so a Context's tracker is
 * released once nothing else references that Context.
 */
package com.branelin.nativeads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.gallatec.taiwansuperweather.R;

import java.util.WeakHashMap;

public class MyNativeAdViewHelper {
    /**
     * Static, so every call with the same Context reuses one tracker; WeakHashMap is not
     * synchronized.
     */
    private static final WeakHashMap<Context, ImpressionTracker> sImpressionTrackerMap
            = new WeakHashMap<Context, ImpressionTracker>();

    public static void prepare(Context context, View adView, NativeResponse response) {
        // When the response overrides impression tracking, no tracker is created, but
        // response.prepare still runs.
        if (!response.isOverridingImpressionTracker()) {
            ImpressionTracker impressionTracker = sImpressionTrackerMap.get(context);
            if (impressionTracker == null) {
                impressionTracker = new ImpressionTracker(context);
                sImpressionTrackerMap.put(context, impressionTracker);
            }

            impressionTracker.addView(adView, response);
        }

        response.prepare(adView);
    }

    public static void showNativeTextAd(Context context, View adView, NativeResponse response) {
        MyNativeAdViewHelper.prepare(context, adView, response);

        final BranelinNativeAdRenderer renderer =
                new BranelinNativeAdRenderer(new ViewBinder.Builder(-1)
                        .textId(adView.getId()).build());
        renderer.renderAdView(adView, response);
        adView.setVisibility(View.VISIBLE);
    }

    public static void showNativeAdIcon(Context context, ImageView iconView, NativeResponse response) {
        MyNativeAdViewHelper.prepare(context, iconView, response);
        final BranelinNativeAdRenderer renderer =
                new BranelinNativeAdRenderer(new ViewBinder.Builder(-1)
                        .iconImageId(iconView.getId()).build());
        renderer.renderAdView(iconView, response);
        iconView.setVisibility(View.VISIBLE);
    }

    public static void showNativeUvImage(Context context, View adView, NativeResponse response) {
        // Tracking and prepare are applied to the btn2 child, not to the whole adView.
        MyNativeAdViewHelper.prepare(context, adView.findViewById(R.id.btn2), response);

        final BranelinNativeAdRenderer renderer =
                new BranelinNativeAdRenderer(new ViewBinder.Builder(-1)
                        .mainImageId(R.id.ad_image)
                        .callToActionId(R.id.btn2).build());
        renderer.renderAdView(adView, response);

        final String clickDestinationUrl = response.getClickDestinationUrl();
        final View sponsoredIcon = adView.findViewById(R.id.ad_sponsor);
        // For example, a URL containing "not_ad" hides the sponsor icon, and so does a null URL;
        // INVISIBLE keeps its layout space.
        sponsoredIcon.setVisibility(clickDestinationUrl != null &&
                !clickDestinationUrl.contains("not_ad") ? View.VISIBLE : View.INVISIBLE);
        adView.findViewById(R.id.btn2).setEnabled(true);
    }
}
