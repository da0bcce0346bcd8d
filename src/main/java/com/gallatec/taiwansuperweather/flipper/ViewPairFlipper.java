/*
 * Flips between two arbitrary views every four seconds without refreshing content. Phase 0 shows
 * the first view and phase 1 the second.
 */
package com.gallatec.taiwansuperweather.flipper;

import android.view.View;

public class ViewPairFlipper extends FlipTimer {

    private View firstView;
    private View secondView;

    public ViewPairFlipper(View first, View second) {
        super(4000);
        firstView = first;
        secondView = second;
        firstView.setVisibility(View.VISIBLE);
        secondView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void refresh() {

    }
    @Override
    protected void onCycleStart() {
        // Both views are shown for the duration of the flip animation, and onPhaseSettled hides
        // one again afterwards.
        firstView.setVisibility(View.VISIBLE);
        secondView.setVisibility(View.VISIBLE);
    }
    @Override
    protected void onPhaseSettled(int phase) {
        switch (phase) {
            case 0:
                firstView.setVisibility(View.VISIBLE);
                secondView.setVisibility(View.INVISIBLE);
                break;
            case 1:
                firstView.setVisibility(View.INVISIBLE);
                secondView.setVisibility(View.VISIBLE);
                break;
        }
    }
    @Override
    protected void onPhaseAnimate(int phase) {
        switch (phase) {
            case 0:
                animator.start(1, firstView, secondView);
                break;
            case 1:
                animator.start(0, secondView, firstView);
                break;
        }
    }
}
