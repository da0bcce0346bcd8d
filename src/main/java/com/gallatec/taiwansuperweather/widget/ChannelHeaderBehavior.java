/*
 * Turns each app-bar offset change into a collapse fraction, eases it with an
 * accelerate-decelerate curve and drives the title and the fading views from that single eased
 * value. Views and pixel distances are looked up on the first call and kept in fields for every
 * later call. Each view is used without a null check, so the header layout must contain every id
 * looked up.
 */
package com.gallatec.taiwansuperweather.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.HeaderOffsetBehavior;
import com.gallatec.taiwansuperweather.R;

/**
 * Drives the header from the offset topOffset: the title slides and grows, the other views fade,
 * and back and close move by the raw offset.
 */
public class ChannelHeaderBehavior extends HeaderOffsetBehavior {

    public ChannelHeaderBehavior() {
    }

    public ChannelHeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Header views found by id in the app bar on the first offset change and reused afterwards.
     */
    private View backButton;
    private View closeButton;
    private View titleView;
    private View subtitleView;
    private View subscriptionCount;
    private View subscriptionLabel;
    private View divider;
    private View subscriptionButton;

    /**
     * Title travel in pixels, converted from dp once: 0 at the start on both axes, 38dp across and
     * 33dp down at the end.
     */
    private float titleStartX;
    private float titleEndX;
    private float titleStartY;
    private float titleEndY;

    private AccelerateDecelerateInterpolator interpolator;

    @Override
    public void onHeaderOffsetChanged(AppBarLayout appBarLayout, View view, int topOffset) {
        // backButton being null is the sign that the one-time lookup has not run yet.
        if (backButton == null) {
            // look up the header views once
            backButton = appBarLayout.findViewById(R.id.back);
            closeButton = appBarLayout.findViewById(R.id.close);
            titleView = appBarLayout.findViewById(R.id.title);
            subtitleView = appBarLayout.findViewById(R.id.subtitle);
            subscriptionCount = appBarLayout.findViewById(R.id.subscription_count);
            subscriptionLabel = appBarLayout.findViewById(R.id.subscription_label);
            subscriptionButton = appBarLayout.findViewById(R.id.subscription_button);
            divider = appBarLayout.findViewById(R.id.divider);

            interpolator = new AccelerateDecelerateInterpolator();

            // The conversion uses the display density, so on a density-2 screen 38dp becomes 76px.
            titleStartX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, appBarLayout.getResources().getDisplayMetrics());
            titleEndX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, appBarLayout.getResources().getDisplayMetrics());
            titleStartY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, appBarLayout.getResources().getDisplayMetrics());
            titleEndY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, appBarLayout.getResources().getDisplayMetrics());

        }

        // This reaches 0..1 only for topOffset between -getTotalScrollRange() and 0, with a
        // non-zero range. Example: range 200 and topOffset = -100 give 0.5.
        float percentage = -topOffset;
        percentage = percentage * 1.0f / appBarLayout.getTotalScrollRange();
        // The curve keeps both end points, so 0 maps to 0, 1 to 1 and 0.5 to 0.5, but it moves
        // slowly near either end.
        float interpolation = interpolator.getInterpolation(percentage);

        // Translating by the negated offset counters the bar's scroll: at topOffset -100 the
        // button moves down by 100px.
        backButton.setTranslationY(-topOffset);

        closeButton.setTranslationY(-topOffset);

        // At an eased value of 0.5 the title sits 19dp right and 16.5dp down, and its text size is
        // 19dp on a range that runs from 18 expanded to 20 collapsed.
        titleView.setTranslationX((titleEndX - titleStartX) * interpolation  + titleStartX);
        titleView.setTranslationY((titleEndY - titleStartY) * interpolation + titleStartY);
        ((TextView)titleView).setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    18 + 2 * interpolation);
        // The secondary views are fully opaque when expanded and invisible when collapsed; at 0.5
        // each is half transparent.
        subtitleView.setAlpha((1.0f - interpolation));

        subscriptionCount.setAlpha((1.0f - interpolation));
        subscriptionLabel.setAlpha((1.0f - interpolation));
        subscriptionButton.setAlpha((1.0f - interpolation));

        divider.setAlpha((1.0f - interpolation));
    }
}
