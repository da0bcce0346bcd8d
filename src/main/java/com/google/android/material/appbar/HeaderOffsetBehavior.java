/*
 * Extends AppBarLayout.Behavior so that subclasses are told the app bar's top position each time
 * the header offset is set. The setHeaderTopBottomOffset override lets the parent apply the
 * offset, then calls onHeaderOffsetChanged with the app bar's new top. The nested scroll overrides
 * only delegate to the parent.
 */
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Sits in the material appbar package so it can override setHeaderTopBottomOffset, which has package
 * access.
 */
public abstract class HeaderOffsetBehavior extends AppBarLayout.Behavior {
    public HeaderOffsetBehavior() {
        super();
    }

    public HeaderOffsetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * headerView arrives as null from setHeaderTopBottomOffset, and topOffset is the app bar's top
     * after the move.
     */
    public abstract void onHeaderOffsetChanged(AppBarLayout appBarLayout, View headerView, int topOffset);

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout header, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, header, target, dx, dy, consumed);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout header, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, header, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    @Override
    int setHeaderTopBottomOffset(CoordinatorLayout parent, AppBarLayout appBarLayout, int newOffset, int minOffset, int maxOffset) {
        int delta = super.setHeaderTopBottomOffset(parent, appBarLayout, newOffset, minOffset, maxOffset);
        // Called after super, so getTop already reflects the new position; it is also called when
        // delta is 0.
        onHeaderOffsetChanged(appBarLayout, null, appBarLayout.getTop());
        // Returning super's delta unchanged leaves scroll consumption as the parent computed it.
        return delta;
    }
}
