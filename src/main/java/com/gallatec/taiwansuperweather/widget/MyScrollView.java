/*
 * Vertical scroll view that takes a gesture from its children only once a move is clearly
 * vertical, with switches that turn off interception and flinging. A GestureDetector made in init,
 * which all four constructors call, judges moves against the touch slop. Interception needs both
 * the detector's verdict and the base class's.
 */
package com.gallatec.taiwansuperweather.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

@SuppressWarnings("ALL")
public class MyScrollView extends ScrollView {

    private boolean flingEnabled = true;
    private int touchSlop;

    @SuppressWarnings("all")
    public MyScrollView(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("all")
    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("all")
    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("all")
    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void computeScroll() {
        // With flinging off the base computeScroll is skipped, so a fling started by the scroller
        // makes no progress.
        if (flingEnabled) {
            super.computeScroll();
        }
    }

    private GestureDetector gestureDetector;
    private boolean touchEnabled = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // intercept only vertical scrolls

        if (!touchEnabled) {
            // With touch disabled no gesture is taken from the children, although events that
            // reach onTouchEvent still scroll the view.
            return false;
        }

        boolean yScroll = gestureDetector.onTouchEvent(ev);

        boolean superTouch = super.onInterceptTouchEvent(ev);
        return yScroll && superTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector is fed here too, so it sees the moves that arrive after the view has taken
        // the gesture; its result is not used.
        gestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setFlingEnabled(boolean flingEnabled) {
        this.flingEnabled = flingEnabled;
    }

    public void setTouchEnabled(boolean enable) {
        this.touchEnabled = enable;
    }

    private void init() {
        setOverScrollMode(OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        gestureDetector = new GestureDetector(
                getContext(), new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                        // distanceX and distanceY are the step since the previous scroll callback,
                        // not since the down event, so one step alone must pass the slop: with a
                        // 16px slop one 20px vertical step qualifies but four 5px steps do not.
                        return Math.abs(distanceY) > touchSlop && (Math.abs(distanceY) > Math.abs(distanceX));
                    }

        });
    }

}
