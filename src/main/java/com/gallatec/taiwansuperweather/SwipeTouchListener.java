/*
 * Touch listener for the main screen that passes each event to a GestureDetector first, so
 * SwipeGestureListener can update dragOffset, tapConfirmed and controller.dragging before this
 * method reads them. A confirmed tap becomes a click. During a drag the header follows dragOffset,
 * clamped to 0..sixtyDp, and reaching the limit starts a pull refresh. Lifting or cancelling ends
 * the drag.
 */
package com.gallatec.taiwansuperweather;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

class SwipeTouchListener implements View.OnTouchListener {
    final MainScreenController controller;

    final Activity activity;

    private ViewConfiguration viewConfiguration;

    /**
     * These stay package-private because SwipeGestureListener writes them directly.
     */
    int touchSlop;
    float dragOffset;
    float lastY;
    boolean tapConfirmed;

    private GestureDetector gestureDetector;

    SwipeTouchListener(MainScreenController controller, Activity activity) {
        this.controller = controller;
        this.activity = activity;

        viewConfiguration = ViewConfiguration.get(activity);
        touchSlop = viewConfiguration.getScaledTouchSlop();

        dragOffset = 0;

        tapConfirmed = false;

        gestureDetector = new GestureDetector(activity, new SwipeGestureListener(this));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        if (tapConfirmed) {
            tapConfirmed = false;
            // The event is consumed here, so this pass skips the drag handling below.
            view.performClick();
            return true;
        }

        // Read before the switch, so the UP that ends a drag is still consumed even though
        // dragging is cleared below.
        boolean result = controller.dragging;
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (controller.dragging) {
                    // Clamped to 0..sixtyDp. Every move event at or past sixtyDp calls
                    // startPullRefresh again.
                    if (dragOffset <= 0) {
                        controller.setHeaderOffset(0, false);
                    }
                    else if (dragOffset >= controller.sixtyDp) {
                        // Pulled down to the most
                        controller.setHeaderOffset(controller.sixtyDp, false);
                        controller.startPullRefresh(false);
                    }
                    else {
                        controller.setHeaderOffset(dragOffset, false);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                controller.dragging = false;
                dragOffset = 0f;

                // Called on every up or cancel, whether or not a drag was in progress.
                controller.stopRefreshing();
                break;
        }

        return result;
    }
}
