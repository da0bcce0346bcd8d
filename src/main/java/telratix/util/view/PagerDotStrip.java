/*
 * Draws one dot per adapter page in a centred row. The current page's dot is opaque white and the
 * rest are half-alpha white, with the two dots around the scroll position crossfading. It
 * subclasses PagerDecor directly, so onPageScrolled stores position and offset exactly as passed
 * in, without the folding done in AbstractPagerStrip. The page count is read from the adapter on
 * every draw.
 */
package telratix.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import android.support.v4.view.PagerDecor;

public class PagerDotStrip extends PagerDecor {
    private Paint dotPaint;
    private float dotSize;
    private float dotSpacing;
    private int viewWidth, viewHeight;
    private int currentPage, pageCount;
    private float pageOffset;

    private void init() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 7dp dots spaced 9dp apart give a 16dp step from one centre to the next.
        dotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, metrics);
        dotSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, metrics);
        dotPaint = new Paint();
        setWillNotDraw(false);
    }

    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        currentPage = position;
        pageOffset = offset;
        invalidate();
    }

    protected void onPageSelected(int position) {
        currentPage = position;
        pageOffset = 0;
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        // Assumes a pager is attached. With no adapter nothing is drawn, and with zero pages the
        // view is filled red.
        androidx.viewpager.widget.PagerAdapter adapter = getPager().getAdapter();
        if (adapter == null)
            return;
        pageCount = adapter.getCount();
        if (pageCount <= 0) {
            canvas.drawColor(0xffff0000);
            return;
        }
        float radius = dotSize * 0.5f;
        // First holds the span from the first to the last centre, used to centre the row, then is
        // reused as the step. At 16px per step, 5 pages span 64px, so in a 200px view the dots sit
        // at 68, 84 and so on up to 132.
        float totalWidth = (dotSize + dotSpacing) * (pageCount - 1);
        float startX = (viewWidth - totalWidth) * 0.5f;
        float startY = viewHeight * 0.5f;
        totalWidth = dotSize + dotSpacing;
        double scrollPosition = currentPage + pageOffset;
        // Position 1 with offset 0.25 gives pages 1 and 2. Their alphas are 223 and 159, so the
        // first dot fades out as the second fades in.
        int leftPage = (int)Math.floor(scrollPosition);
        int rightPage = (int)Math.ceil(scrollPosition);
        dotPaint.setStyle(Paint.Style.FILL);
        int alpha;
        for (int i = 0; i < pageCount; i++) {
            if (pageOffset != 0) {
                if (i == leftPage) {
                    // Masking keeps the alpha in one byte before it is shifted into the top of the
                    // white colour.
                    alpha = ((int)(0x7f + 0x80 * (1 - pageOffset))) & 0xff;
                    dotPaint.setColor(0xffffff | (alpha << 24));
                } else if (i == rightPage){
                    alpha = ((int)(0x7f + 0x80 * pageOffset)) & 0xff;
                    dotPaint.setColor(0xffffff | (alpha << 24));
                } else {
                    dotPaint.setColor(0x7fffffff);
                }
            } else {
                if (i == currentPage)
                    dotPaint.setColor(0xffffffff);
                else
                    dotPaint.setColor(0x7fffffff);
            }
            canvas.drawCircle(startX + i * totalWidth, startY, radius, dotPaint);
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        viewWidth = right - left;
        viewHeight = bottom - top;
    }

    protected void onDataSetChanged() {
        androidx.viewpager.widget.PagerAdapter adapter = getPager().getAdapter();
        // Needs a non-null adapter; onDraw re-reads the count anyway.
        pageCount = adapter.getCount();
        invalidate();
    }

    public PagerDotStrip(Context context) {
        super(context);
        init();
    }

    public PagerDotStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerDotStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PagerDotStrip(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
}
