/*
 * Turns pager callbacks into two subclass hooks: onPageChanged when the page index differs from
 * the last one seen, and setPageOffset for the scroll fraction within that page. It remembers the
 * last page and offset, so an identical repeat update is skipped unless a layout pass forces it.
 * Scroll offsets are folded toward the nearer page, so onPageScrolled hands subclasses offsets
 * from just above -0.5 up to 0.5.
 */
package telratix.util.view;

import android.content.Context;
import android.util.AttributeSet;

import android.support.v4.view.PagerDecor;

/**
 * 抽象的 ViewPager 指示條
 */
public abstract class AbstractPagerStrip extends PagerDecor {
    /**
     * Set while onPageChanged runs, so requestLayout calls made from the subclass during that time
     * are dropped.
     */
    private boolean inPageChange;
    /**
     * Set while setPageOffset runs, so a page change triggered from inside it does not dispatch
     * the offset a second time.
     */
    private boolean inOffsetUpdate;
    /**
     * -1 means no page has been seen yet, so the first dispatch counts as a page change.
     */
    private int lastKnownPage = -1;
    private float lastKnownOffset = -1.f;

    protected abstract void setPageOffset(int position, float offset);
    protected abstract void onPageChanged(int position, androidx.viewpager.widget.PagerAdapter adapter);

    /**
     * A new page runs setCurrentPageItem first. Its nested dispatch returns at once, because the
     * page now matches and it passes the stored offset. An unchanged page with an unchanged offset
     * is skipped unless requireLayout is set.
     */
    protected void dispatchPageScroll(int position, float offset, boolean requireLayout) {
        androidx.viewpager.widget.PagerAdapter adapter;
        if (position != lastKnownPage) {
            adapter = getPager().getAdapter();
            setCurrentPageItem(position, adapter);
        } else if (!requireLayout && offset == lastKnownOffset) {
            return;
        }

        inOffsetUpdate = true;
        setPageOffset(position, offset);
        lastKnownOffset = offset;
        inOffsetUpdate = false;
    }

    protected void setCurrentPageItem(int position, androidx.viewpager.widget.PagerAdapter adapter) {
        inPageChange = true;
        onPageChanged(position, adapter);
        lastKnownPage = position;
        if (!inOffsetUpdate)
            dispatchPageScroll(position, lastKnownOffset, false);
        inPageChange = false;
    }

    public AbstractPagerStrip(Context context) {
        super(context);
    }

    public AbstractPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractPagerStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AbstractPagerStrip(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /** 取得最後一次更新 ViewPager 的頁數 */
    protected int getLastKnownCurrentPage() {
        return lastKnownPage;
    }

    /** 取得最後一次更新 ViewPager 的頁面位移 */
    protected float getLastKnownPositionOffset() {
        return lastKnownOffset;
    }

    /**
     * Before any scroll the stored offset is -1, so 0 is sent instead.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getPager() != null) {
            float offset = lastKnownOffset >= 0 ? lastKnownOffset : 0;
            dispatchPageScroll(lastKnownPage, offset, true);
        }
    }

    public void requestLayout() {
        if (!inPageChange)
            super.requestLayout();
    }

    protected void swapAdapter(androidx.viewpager.widget.PagerAdapter oldAdapter, androidx.viewpager.widget.PagerAdapter newAdapter) {
        super.swapAdapter(oldAdapter, newAdapter);
        if (getPager() != null) {
            // Resetting both to -1 makes the current item count as a new page. The offset stays -1
            // until this class's onLayout dispatches 0.
            lastKnownPage = -1;
            lastKnownOffset = -1;
            setCurrentPageItem(getPager().getCurrentItem(), newAdapter);
            requestLayout();
        }
    }

    protected void onDataSetChanged() {
        setCurrentPageItem(getPager().getCurrentItem(), getPager().getAdapter());
        float offset = lastKnownOffset >= 0 ? lastKnownOffset : 0;
        dispatchPageScroll(getPager().getCurrentItem(), offset, true);
    }

    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        // Folds the offset toward the nearer page: position 2 with offset 0.7 becomes page 3 with
        // offset -0.3.
        if (offset > 0.5f) {
            position++;
            offset--;
        }
        dispatchPageScroll(position, offset, false);
    }

    /**
     * The position is ignored; this resyncs page and offset with the pager's current item.
     */
    protected void onPageSelected(int position) {
        setCurrentPageItem(getPager().getCurrentItem(), getPager().getAdapter());
        float offset = lastKnownOffset >= 0 ? lastKnownOffset : 0;
        dispatchPageScroll(getPager().getCurrentItem(), offset, true);
    }
}
