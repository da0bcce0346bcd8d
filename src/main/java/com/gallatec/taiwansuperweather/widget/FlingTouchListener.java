/*
 * Turns raw touch events on a view into release callbacks that carry the scroll position and
 * velocity, and drives programmatic scrolls of that same view. onTouch feeds each event except
 * ACTION_UP into a VelocityTracker and records where the gesture began. On ACTION_UP or
 * ACTION_CANCEL it computes the velocity, passes it to the subclass's onRelease and resets.
 * startScroll starts a Scroller and a self-reposting Runnable that moves the view on each pass,
 * and any later touch other than a release stops it. onTouch always returns false, so events still
 * reach the view's own handling.
 */
package com.gallatec.taiwansuperweather.widget;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

public abstract class FlingTouchListener implements View.OnTouchListener {
    protected final int minFlingVelocity;
    protected final int maxFlingVelocity;
    private final int touchSlop;
    /**
     * NaN between gestures, and any comparison with NaN is false, so an ACTION_UP with no recorded
     * ACTION_DOWN is never a tap.
     */
    private float downX = Float.NaN, downY;
    private boolean tap;

    private View view;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private Handler handler;
    private Runnable scrollRunnable;

    public FlingTouchListener(Context context, View target) {
        final ViewConfiguration vc = ViewConfiguration.get(context);
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        touchSlop = vc.getScaledTouchSlop();

        view = target;
        scroller = new Scroller(context);
        velocityTracker = null;
        handler = new Handler();
        // Reposts itself while the Scroller reports it is still running, moving the view one step
        // per pass; once the scroll ends or forceFinished is called, it stops reposting.
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                if(scroller.computeScrollOffset()) {
                    view.scrollTo(scroller.getCurrX(), scroller.getCurrY());
                    handler.post(scrollRunnable);
                }
            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        final int action = event.getActionMasked();
        // A tap is an ACTION_UP within the touch slop of an ACTION_DOWN this listener saw.
        tap = action == MotionEvent.ACTION_UP && Math.abs(event.getRawX() - downX) <= touchSlop
            && Math.abs(event.getRawY() - downY) <= touchSlop;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if(velocityTracker != null) {
                    velocityTracker.clear();
                }
                downX = event.getRawX();
                downY = event.getRawY();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Gives pixels per second, with each axis capped at maxFlingVelocity in magnitude;
                // the UP event itself is never added to the tracker, so earlier moves set the
                // speed.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                onRelease(view, view.getScrollX(), view.getScrollY(),
                    velocityTracker.getXVelocity(), velocityTracker.getYVelocity());

                velocityTracker.clear();
                downX = Float.NaN;
                // The tracker is released only when a single pointer remains; otherwise it is
                // kept, cleared, for the rest of the gesture.
                if (event.getPointerCount() == 1) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return false;
        }

        // Any touch other than a release halts a running startScroll, so the finger takes over
        // from the animation.
        scroller.forceFinished(true);
        velocityTracker.addMovement(event);
        return false;
    }

    /**
     * Uses the Scroller's default duration; the Runnable runs on the looper of the thread that
     * constructed this listener.
     */
    public void startScroll(int startX, int startY, int dx, int dy) {
        scroller.startScroll(startX, startY, dx, dy);
        handler.post(scrollRunnable);
    }
    /**
     * True while handling the ACTION_UP that ends a gesture which never left the touch slop.
     */
    protected boolean isTap() {
        return tap;
    }
    /**
     * False whenever no tracker is held, as after a single-pointer release has recycled it.
     */
    protected boolean isVelocityZero() {
        return velocityTracker != null &&
            velocityTracker.getXVelocity() == 0 && velocityTracker.getYVelocity() == 0;
    }
    public abstract void onRelease(View v, int scrollX, int scrollY, float xVel, float yVel);
}
