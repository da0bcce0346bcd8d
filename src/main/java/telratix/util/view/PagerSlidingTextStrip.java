/*
 * Draws the pager's page titles in a left-aligned row with a bar under the current title. When the
 * titles are wider than the view, the row scrolls to keep the bar near the middle and fades the
 * edges that hide content. onDataSetChanged measures the titles and their total width, and
 * onLayout fixes the text baseline and the bar's top. The scroll and selection callbacks move and
 * resize the bar, then updateScrollOffset derives scrollX and the fade strengths used by onDraw
 * and the fading-edge getters. Tapping any title other than the current one selects its page.
 */
package telratix.util.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import androidx.viewpager.widget.PagerAdapter;
import android.support.v4.view.PagerDecor;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;

public class PagerSlidingTextStrip extends PagerDecor {
    private Paint textPaint;
    private float textSize;
    private float textY;
    /**
     * Bar geometry is kept in content coordinates; scrollX is subtracted only when drawing or
     * hit-testing.
     */
    private float indicatorX;
    private float indicatorY;
    private float indicatorWidth;
    private float indicatorHeight;
    private float padding;
    /**
     * Returned by the fading-edge getters and set in updateScrollOffset so that an edge with no
     * hidden content does not fade.
     */
    private float leftFadeStrength = 1.0f;
    private float rightFadeStrength = 1.0f;
    private int color;
    private int scrollX;

    private int viewWidth;
    private int viewHeight;
    private int contentWidth;
    private int currentPage;
    /**
     * Signed fraction toward the neighbouring page, from -0.5 up to just under 0.5 when the pager
     * reports offsets in [0, 1).
     */
    private float offset;
    private String[] titles;
    private float[] titleWidths;
    private float[] titleX;


    public PagerSlidingTextStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        Resources r = context.getResources();
        DisplayMetrics m = r.getDisplayMetrics();

        // Each title gets 10dp of padding on both sides; the text is 16dp and the bar is 6dp tall.
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, m);
        textSize =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, m);
        indicatorHeight =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, m);

        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(color);

        currentPage = 0;
        offset = 0;
        indicatorX = 0;

        // The faded edge spans four paddings, which is 40dp.
        setFadingEdgeLength((int) (padding * 4));
    }

    // The pager's adapter was replaced
    @Override
    protected void swapAdapter(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
        super.swapAdapter(oldAdapter, newAdapter);
        if (getPager() != null) {
            onDataSetChanged();
        }
    }

    // The pager was scrolled
    @Override
    protected void onPageScrolled(int position, float offset, int pixelOffset) {
        // From the halfway point onward the next page is current and the offset turns negative;
        // position 1 at 0.75 gives page 2 and offset -0.25.
        if (offset >= 0.5) {
            currentPage = position + 1;
            this.offset = offset - 1.0f;
        } else {
            currentPage = position;
            this.offset = offset;
        }

        if (titles == null || titles.length == 0) {
            indicatorX = 0;
            indicatorWidth = padding;
        } else {
            // The last page has no next title to interpolate toward, so the bar rests on its own
            // title.
            if (position == titles.length - 1) {
                indicatorX = titleX[position] - padding;
                indicatorWidth = titleWidths[position] + padding + padding;
            } else {
                // Slides and resizes the bar linearly toward the next title, padded on both sides;
                // starts 10 and 130, widths 100 and 60, offset 0.5 and padding 10 give x 60 and
                // width 100.
                indicatorX = titleX[position] + (titleX[position + 1] - titleX[position]) * offset - padding;
                indicatorWidth = titleWidths[position] + (titleWidths[position + 1] - titleWidths[position]) * offset + padding + padding;
            }
        }

        updateScrollOffset();

        invalidate();
    }

    // A page was selected
    @Override
    protected void onPageSelected(int position) {
        currentPage = position;
        offset = 0;
        if (titles == null || titles.length == 0) {
            indicatorX = 0;
            indicatorWidth = padding;
        } else {
            indicatorX = titleX[currentPage] - padding;
            indicatorWidth = titleWidths[currentPage] + padding + padding;
        }

        updateScrollOffset();

        invalidate();
    }

    private void updateScrollOffset() {
        // Scrolling is needed only when the padded titles overflow the view; otherwise the row
        // stays at its left edge with no fade.
        if (contentWidth > viewWidth) {
            setHorizontalFadingEdgeEnabled(true);
            float center = indicatorX + indicatorWidth * 0.5f;
            float halfWidth = viewWidth / 2;
            // When the bar's centre lies in the first half view of content, the row is pinned left
            // and only the right edge fades.
            if (center < halfWidth) {
                scrollX = 0;
                leftFadeStrength = 0;
                rightFadeStrength = 1;
            } else if (contentWidth - center < halfWidth) {
                scrollX = contentWidth - viewWidth;
                leftFadeStrength = 1;
                rightFadeStrength = 0;
            } else {
                // Centres the bar, rounding to the nearest pixel; a centre of 500 and width 300
                // give scrollX 350. halfWidth uses integer division, so a width of 301 gives 150.
                scrollX = (int) (center - halfWidth + 0.5f);
                leftFadeStrength = 1;
                rightFadeStrength = 1;
            }
        } else {
            setHorizontalFadingEdgeEnabled(false);
            scrollX = 0;
        }
    }

    // The adapter's data changed: re-measure all titles
    @Override
    protected void onDataSetChanged() {
        PagerAdapter adapter = getPager().getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        titles = new String[count];
        titleWidths = new float[count];
        titleX = new float[count];
        contentWidth = 0;

        for (int i = 0; i < count; i++) {
            // An adapter without titles gives null, drawn as no text.
            CharSequence title = adapter.getPageTitle(i);
            titles[i] = title == null ? "" : title.toString();
            titleWidths[i] = textPaint.measureText(titles[i]);
            // Each title occupies padding, width, padding; with padding 10, title 0 starts at 10,
            // and a width of 100 puts title 1 at 130.
            titleX[i] = (i == 0 ? padding : (titleX[i - 1] + titleWidths[i - 1] + padding + padding));
            // The total padded width is what updateScrollOffset compares with the view width.
            contentWidth += titleWidths[i] + padding + padding;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        viewWidth = r - l;
        viewHeight = b - t;
        // The bar sits flush with the bottom edge.
        indicatorY = viewHeight - indicatorHeight;
        textY = (viewHeight + textSize) * 0.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (titles == null) {
            canvas.drawText("pos:" + currentPage + ", off:" + offset, padding, textY, textPaint);
        } else {
            for (int i = 0; i < titles.length; i++) {
                textPaint.setAlpha(i == currentPage ? 0xFF : 0xBF);
                canvas.drawText(titles[i], titleX[i] - scrollX, textY, textPaint);
            }

            // Restores full alpha so the bar is opaque whatever alpha the last title was drawn
            // with.
            textPaint.setAlpha(0xFF);
            canvas.drawRect(indicatorX - scrollX, indicatorY,
                    indicatorX + indicatorWidth - scrollX, indicatorHeight + indicatorY, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // Compares the touch x with each title's on-screen text span, excluding padding, and
            // consumes the event on a match.
            for (int i = 0; i < titleX.length; i++) {
                // A tap on the current title matches nothing and falls through to the default
                // handling.
                if (i != currentPage
                        && event.getX() >= titleX[i] - scrollX
                        && event.getX() <= titleX[i] + titleWidths[i] - scrollX) {
                    getPager().setCurrentItem(i);
                    return true;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected float getLeftFadingEdgeStrength() { return leftFadeStrength; }
    @Override
    protected float getRightFadingEdgeStrength() { return rightFadeStrength; }
}
