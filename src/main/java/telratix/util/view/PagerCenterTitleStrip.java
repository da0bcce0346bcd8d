/*
 * Draws every page title in one horizontal row and shifts the row so the current title sits in the
 * middle. That title is drawn larger and opaque, while the others stay at normal size and half
 * alpha. onDataSetChanged measures the titles and lays out their x positions, onLayout records the
 * view size and text baseline, and the base-class page hooks store the page and offset that onDraw
 * reads. While scrolling, size and alpha move linearly between the two titles involved.
 */
package telratix.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class PagerCenterTitleStrip extends AbstractPagerStrip {
    private int viewWidth;
    private int viewHeight;
    private float textBaseline;

    /** 各頁項目的標題 */
    private String[] titles;

    /** 各頁項目的寬度(pixel) */
    private float[] titleWidths;

    /** 各頁項目的起始位置 X 軸座標 */
    private float[] titleX;

    /** 各頁項目及項目間的寬度總和 */
    private int contentWidth;

    private float titleGap;
    private float textSize;
    private Paint textPaint;

    /** 現在顯示的頁面 */
    private int currentPage;

    /** 頁面偏移 */
    private float pageOffset;

    private void init() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // A 24dp gap and 18dp text; at a density of 2 these become 48px and 36px.
        titleGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, metrics);
        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(0xffffffff);
        textPaint.setAntiAlias(true);
        currentPage = 0;
        pageOffset = 0;
        // Clears the will-not-draw flag so onDraw is called for this view.
        setWillNotDraw(false);
    }

    @Override
    protected void onPageChanged(int position, androidx.viewpager.widget.PagerAdapter adapter) {
        currentPage = position;
        pageOffset = 0;
        invalidate();
    }

    @Override
    protected void setPageOffset(int position, float offset) {
        currentPage = position;
        pageOffset = offset;
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        if (titles == null || titles.length == 0) {
            canvas.drawColor(0xffff0000);
            canvas.drawText(
                "pos:" + currentPage + ", off:" + pageOffset,
                titleGap, textBaseline, textPaint
            );
        } else {
            int pageChoosing = currentPage;
            float pageOffsetReal = pageOffset;
            float offset;
            // A negative offset means the view is between the previous page and this one, so it
            // steps back one page: page 3 at -0.3 becomes page 2 at 0.7. When the offset is not
            // zero, pageChoosing and pageChoosing + 1 must both be valid title indexes.
            if (pageOffsetReal < 0) {
                pageChoosing--;
                pageOffsetReal++;
            }
            // Centres the chosen title. With viewWidth 400, width 100 and x 300, offset is 150, so
            // the title is drawn from 150 to 250.
            if (pageOffsetReal == 0)
                offset = -((viewWidth - titleWidths[pageChoosing]) * 0.5f) + titleX[pageChoosing];
            else {
                // Adds a share of the distance between the two title centres. Widths 100 and 60
                // with a 24px gap give 104px, so at 0.5 the row moves 52px further.
                offset = -((viewWidth - titleWidths[pageChoosing]) * 0.5f) +
                    titleX[pageChoosing] +
                    (titleWidths[pageChoosing] * 0.5f + titleGap + titleWidths[pageChoosing + 1] * 0.5f)
                        * pageOffsetReal;
            }
            for (int i = 0; i < titles.length; i++) {
                float scale;
                int alpha;
                if (pageOffsetReal == 0) {
                    if (i == pageChoosing) {
                        scale = 1.2f;
                        alpha = 0xff;
                    } else {
                        scale = 1.0f;
                        alpha = 0x7f;
                    }
                } else {
                    if (i == pageChoosing) {
                        // At offset 0.5 both titles get scale 1.1 and alpha 0xbf, halfway between
                        // the resting 1.0 and 0x7f and the selected 1.2 and 0xff.
                        float remaining = (1 - pageOffsetReal);
                        scale = 1.0f + 0.2f * remaining;
                        alpha = (int)(0x7f + 0x80 * remaining);
                    } else if (i == pageChoosing + 1) {
                        scale = 1.0f + 0.2f * pageOffsetReal;
                        alpha = (int)(0x7f + 0x80 * pageOffsetReal);
                    } else {
                        scale = 1.0f;
                        alpha = 0x7f;
                    }
                }
                textPaint.setAlpha(alpha);
                // save and restore keep each title's scale, pivoted near the view centre, from
                // carrying over to the next title.
                canvas.save();
                canvas.scale(scale, scale, viewWidth * 0.5f, viewHeight * 0.6f);
                canvas.drawText(titles[i], titleX[i] - offset, textBaseline, textPaint);
                canvas.restore();
            }
        }
    }

    /**
     * Replaces the base onLayout without calling it, so layout here only stores the size and
     * baseline and does not dispatch the page offset.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        viewWidth = right - left;
        viewHeight = bottom - top;

        // Puts the baseline half a text size below the vertical centre: height 48 and text 18 give
        // 33.
        textBaseline = (viewHeight + textSize) * 0.5f;
    }

    protected void swapAdapter(androidx.viewpager.widget.PagerAdapter oldAdapter, androidx.viewpager.widget.PagerAdapter newAdapter) {
        super.swapAdapter(oldAdapter, newAdapter);

        if (getPager() != null)
            onDataSetChanged();
    }

    protected void onDataSetChanged() {
        androidx.viewpager.widget.PagerAdapter adapter = getPager().getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        titles = new String[count];
        titleWidths = new float[count];
        titleX = new float[count];
        contentWidth = 0;
        for (int i = 0; i < count; i++) {
            CharSequence chars = adapter.getPageTitle(i);
            // A null title is shown as the text "null".
            titles[i] = chars == null ? "null" : chars.toString();
            titleWidths[i] = textPaint.measureText(titles[i]);
            // Each title starts after the previous one plus the gap: widths 100 and 60 with gap 24
            // give x values 0 and 124.
            titleX[i] = i == 0 ? 0 : titleX[i - 1] + titleWidths[i - 1] + titleGap;
            // Counts a gap after every title, the last one included.
            contentWidth += titleWidths[i] + titleGap;
        }
    }

    public PagerCenterTitleStrip(Context context) {
        super(context);
        init();
    }

    public PagerCenterTitleStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerCenterTitleStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PagerCenterTitleStrip(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
}
