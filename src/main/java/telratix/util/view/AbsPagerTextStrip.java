package telratix.util.view;

import android.content.Context;
import androidx.viewpager.widget.PagerAdapter;
import android.support.v4.view.PagerDecor;
import android.util.AttributeSet;

/**
 * Base class for pager strips that show the page titles as text.
 */
public abstract class AbsPagerTextStrip extends PagerDecor {
    /**
     * Last seen current page and its offset
     */
    private int lastKnownCurrentPage = -1;
    /**
     * -1 means no offset has been seen yet; readers clamp it to 0 before use.
     */
    private float lastKnownPositionOffset = -1;

    /**
     * true if we're in the middle of populating adapter data
     * and don't want requestLayout calls to do anything
     */
    private boolean populating;

    /**
     * true if we are within a change caused by an onPageScrolled
     */
    private boolean dispatching;

    /**
     * Construct a new text strip programmatically.
     *
     * @param context the context to attach to
     */
    public AbsPagerTextStrip(Context context) {
        super(context);
    }

    /**
     * Construct a new text strip from an XML layout and
     * style definition.
     *
     * @param context the context to attach to
     * @param attrs   AttributeSet from XML inflation
     */
    public AbsPagerTextStrip(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Construct a new text strip from an XML layout and
     * style definition.
     *
     * @param context      the context to attach to
     * @param attrs        AttributeSet from XML inflation
     * @param defStyleAttr Default style attribute
     */
    public AbsPagerTextStrip(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Construct a new text strip from an XML layout and
     * style definition.
     *
     * @param context      the context to attach to
     * @param attrs        AttributeSet from XML inflation
     * @param defStyleAttr Default style attribute
     * @param defStyleRes  Default style resource
     */
    public AbsPagerTextStrip(final Context context, final AttributeSet attrs, final int defStyleAttr,
                             final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected int getLastKnownCurrentPage() {
        return lastKnownCurrentPage;
    }

    protected float getLastKnownPositionOffset() {
        return lastKnownPositionOffset;
    }

    protected abstract void onPositionChanged(final int pos, final float offset);

    protected abstract void onPageChanged(final int pos, final PagerAdapter adapter);

    /**
     * While populating is true, requestLayout is ignored, so layout requests raised inside
     * onPageChanged are dropped. The page is stored only after onPageChanged, so during it
     * getLastKnownCurrentPage still returns the previous page.
     */
    protected void setCurrentPage(final int position, final PagerAdapter adapter) {
        populating = true;
        onPageChanged(position, adapter);
        lastKnownCurrentPage = position;
        if (!dispatching) {
            updatePosition(position, lastKnownPositionOffset, false);
        }
        populating = false;
    }

    /**
     * Update the position of the title strip
     *
     * @param position the new position
     * @param offset   offset of the new position
     * @param force    true to force the update
     */
    protected void updatePosition(final int position, final float offset, final boolean force) {
        // A new page is populated first, and then its position is always applied, even without
        // force.
        if (position != lastKnownCurrentPage) {
            setCurrentPage(position, getPager().getAdapter());
        } else if (!force && offset == lastKnownPositionOffset) {
            return;
        }

        // dispatching stops setCurrentPage, if called from onPositionChanged, from calling back
        // into updatePosition.
        this.dispatching = true;
        onPositionChanged(position, offset);
        // The offset is stored after the callback, so onPositionChanged still sees the previous
        // offset through getLastKnownPositionOffset.
        this.lastKnownPositionOffset = offset;
        this.dispatching = false;
    }

    @Override
    public void requestLayout() {
        if (!this.populating) {
            super.requestLayout();
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        if (getPager() != null) {
            // Force re-applies the position even if nothing changed since the last update.
            final float offset = lastKnownPositionOffset >= 0 ? lastKnownPositionOffset : 0;
            updatePosition(lastKnownCurrentPage, offset, true);
        }
    }

    // The pager's adapter was replaced
    @Override
    protected void swapAdapter(final PagerAdapter oldAdapter, final PagerAdapter newAdapter) {
        super.swapAdapter(oldAdapter, newAdapter);
        if (getPager() != null) {
            // Clearing both makes the next scroll count as a new page and a new offset.
            // requestLayout runs after setCurrentPage, once populating is false again, so it is
            // not dropped.
            lastKnownCurrentPage = -1;
            lastKnownPositionOffset = -1;
            setCurrentPage(getPager().getCurrentItem(), newAdapter);
            requestLayout();
        }
    }

    // The pager was scrolled
    @Override
    protected void onPageScrolled(final int position, final float percentage, final int pixelOffset) {
        int pos = position;
        float off = percentage;

        // Past halfway the next page is current with a negative offset. Position 2 at 0.7 becomes
        // page 3 at -0.3, so offsets stay within -0.5 to 0.5.
        if (off > 0.5f) {
            pos++;
            off -= 1.f;
        }

        updatePosition(pos, off, false);
    }

    // A page was selected
    @Override
    protected void onPageSelected(final int position) {
        // The position argument is ignored; the pager's current item is used instead.
        setCurrentPage(getPager().getCurrentItem(), getPager().getAdapter());
        final float offset = lastKnownPositionOffset >= 0 ? lastKnownPositionOffset : 0;
        updatePosition(getPager().getCurrentItem(), offset, true);
    }

    // The adapter's data changed
    @Override
    protected void onDataSetChanged() {
        setCurrentPage(getPager().getCurrentItem(), getPager().getAdapter());
        final float offset = lastKnownPositionOffset >= 0 ? lastKnownPositionOffset : 0;
        updatePosition(getPager().getCurrentItem(), offset, true);
    }
}
