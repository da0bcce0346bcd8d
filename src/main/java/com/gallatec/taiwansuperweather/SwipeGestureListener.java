/*
 * Gesture callbacks for SwipeTouchListener that decide when a pull-down drag starts and how far it
 * has gone. They write the drag offset, last Y and tap flag into that listener and set the
 * controller's dragging flag, which SwipeTouchListener.onTouch then reads.
 */
package com.gallatec.taiwansuperweather;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    final SwipeTouchListener touchListener;

    SwipeGestureListener(SwipeTouchListener listener) {
        this.touchListener = listener;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Any scroll cancels a pending tap.
        touchListener.tapConfirmed = false;
        // A pull is only tracked while the detail view is scrolled to its top.
        if (touchListener.controller.detailScroll.getScrollY() != 0) {
            // 終止所有拉動
            touchListener.controller.dragging = false;
            touchListener.dragOffset = 0;
            return false;
        }

        if (touchListener.controller.dragging) {
            // distanceY is the previous Y minus the current Y, so a finger moving 10 px down gives
            // -10 and adds 10 to the offset.
            touchListener.dragOffset += -distanceY;
            touchListener.lastY = e2.getY();
            return true;
        }

        // 要往下拉才觸發
        if (distanceY < -touchListener.touchSlop && Math.abs(distanceY) > Math.abs(distanceX)) {
            touchListener.controller.dragging = true;
            touchListener.dragOffset = -distanceY;
            touchListener.lastY = e2.getY();
            return true;
        }

        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // to fire the click event later
        touchListener.tapConfirmed = true;
        return true;
    }
}
