/*
 * Adds or removes the Facebook AdChoices view inside an ad row. The view is found by the fixed
 * facebook_ad_choices id, so a repeated add replaces the old view instead of stacking a second
 * one.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.gallatec.taiwansuperweather.R;

public class AdViewUtil {
    /**
     * Returns the removed view, or null when the row had none.
     */
    public static AdOptionsView removeAdChoices(RelativeLayout parentView) {
        AdOptionsView adOptionsView = parentView.findViewById(R.id.facebook_ad_choices);
        if (adOptionsView != null) {
            parentView.removeView(adOptionsView);
        }
        return adOptionsView;
    }

    /**
     * rules must have an even length, because each pair is handed to addRule as one verb and one
     * subject.
     */
    public static AdOptionsView addAdChoices(NativeAdBase nativeAd, RelativeLayout parentView, NativeAdLayout adRootView, float sizeDp, int... rules) {
        AdOptionsView adOptionsView = parentView.findViewById(R.id.facebook_ad_choices);
        if (adOptionsView != null) {
            parentView.removeView(adOptionsView);
        }

        adOptionsView = new AdOptionsView(parentView.getContext(), nativeAd, adRootView);
        adOptionsView.setId(R.id.facebook_ad_choices);
        adOptionsView.setBackgroundColor(0xffffffff);
        // Opaque white background drawn at 80% opacity.
        adOptionsView.setAlpha(0.8f);
        // Converts dp to pixels and rounds to the nearest pixel. For example, 20 dp at density
        // 2.625 is 52.5 px, and adding 0.5 before the int cast gives 53.
        float sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, parentView.getResources().getDisplayMetrics());
        int size = (int)(sizePx + 0.5f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        // rules are (verb, subject) pairs
        for (int i = 0;i < rules.length;i+=2) {
            params.addRule(rules[i], rules[i+1]);
        }
        parentView.addView(adOptionsView, params);
        return adOptionsView;
    }
}
