/*
 * Horizontal scroll view that takes a gesture from its children only once the movement is clearly
 * sideways, and that can have flinging and scrolling switched off. A GestureDetector built in
 * init, which every constructor calls, judges each move against the touch slop. Both
 * onInterceptTouchEvent and onTouchEvent feed that detector. Size changes are forwarded to an
 * optional listener.
 */
package com.gallatec.taiwansuperweather.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

@SuppressWarnings("ALL")
public class MyHorizontalScrollView extends HorizontalScrollView {

    private boolean flingEnabled = true;
    private ScrollListener sizeChangedListener = null;

    @SuppressWarnings("all")
    public MyHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("all")
    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("all")
    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("all")
    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void computeScroll() {
        // With flinging off the base computeScroll is skipped, so scroller-driven motion such as a
        // fling does not advance.
        if (flingEnabled) {
            super.computeScroll();
        }
    }

    private GestureDetector gestureDetector;
    private boolean scrollEnabled = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // intercept only horizontal scrolls
        boolean horizontalScroll = gestureDetector.onTouchEvent(ev);
        // The base class is asked on every event, even when the detector says no, so its own
        // tracking of the gesture stays current.
        boolean superTouch = super.onInterceptTouchEvent(ev);
        // Taking the gesture needs three things at once: a sideways move past the slop, the base
        // class wanting to intercept and scrolling being enabled.
        return horizontalScroll && (superTouch && scrollEnabled);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean consumed = gestureDetector.onTouchEvent(ev);
        // The base class still processes the event; scrollEnabled changes only the reported
        // result, so when it is false the event counts as unhandled.
        boolean rv = super.onTouchEvent(ev) && scrollEnabled;

        // A move the detector accepted as horizontal triggers a redraw.
        if (consumed) invalidate();
        return rv;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setFlingEnabled(boolean flingEnabled) {
        this.flingEnabled = flingEnabled;
    }

    /**
     * The listener receives the new and old sizes after each size change; passing null stops the
     * calls.
     */
    public void setOnSizeChangedListener(ScrollListener listener) {
        this.sizeChangedListener = listener;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    private int touchSlop;
    private void init() {
        // Over-scroll effects and the scrollbar are turned off for every instance.
        setOverScrollMode(OVER_SCROLL_NEVER);
        setHorizontalScrollBarEnabled(false);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // Measured from the down event e1, so the moves add up: with a 16px slop one 20px
                // move qualifies, and so do four 5px moves.
                return Math.abs(e2.getX() - e1.getX()) > touchSlop &&
                        Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY());
            }

        });
    }
}
