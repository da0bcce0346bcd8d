/*
 * Draws the pager's page titles in one horizontal row that slides as the pager scrolls, with the
 * current title fully opaque and the rest slightly faded. onDataSetChanged measures the titles
 * into parallel arrays of text, width, draw start and scroll offset. onLayout records the view
 * size and shifts the row so the first title is centred. The scroll and selection callbacks turn a
 * page position into scrollX, which onDraw subtracts from every title's start. Titles must be
 * measured, through onDataSetChanged or swapAdapter, before the scroll callbacks read
 * titleOffsets.
 */
package telratix.util.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import androidx.viewpager.widget.PagerAdapter;
import android.support.v4.view.PagerDecor;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class PagerCenterTitleStrip2 extends PagerDecor {
    private Paint textPaint;
    private float textSize;
    private float textY;
    private float spacing;
    private int scrollX;

    private int viewWidth;
    private int viewHeight;
    private int contentWidth;
    private int currentPage;
    /**
     * Pixels scrolled past the current position's title offset, interpolated from the pager's
     * fractional offset.
     */
    private float scrollOffset;
    private float[] titleOffsets; // offset to the start of text
    private String[] titles;
    private float[] titleWidths;
    private float[] titleX; // position of the start point of text


    public PagerCenterTitleStrip2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        Resources r = getContext().getResources();
        DisplayMetrics m = r.getDisplayMetrics();

        // Titles are spaced 24dp apart and drawn at 18dp; applyDimension converts both to pixels
        // for the display density.
        spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, m);
        textSize =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, m);

        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.WHITE);

        currentPage = 0;
        scrollOffset = 0;
        scrollX = 0;

        // Clears the will-not-draw flag so that onDraw is called for this view.
        setWillNotDraw(false);
    }

    // The pager was scrolled
    @Override
    protected void onPageScrolled(int position, float offset, int pixelOffset) {
        // From the halfway point onward the next page counts as current, so its title is
        // highlighted; position 2 at offset 0.7 makes page 3 current.
        if (offset <= 0.5) {
            currentPage = position;
        } else {
            currentPage = position + 1;
        }

        // With no pages the pager still reports position 0, which has no next title either.
        if (position >= titleOffsets.length - 1) {
            scrollOffset = 0;
        } else {
            // Interpolates between this title's offset and the next one; offsets 0 and 124 at
            // offset 0.25 give 31 pixels.
            scrollOffset = (titleOffsets[position + 1] - titleOffsets[position]) * offset;
        }

        scrollX = titleOffsets.length == 0 ? 0 : (int) (titleOffsets[position] + scrollOffset);

        invalidate();
    }

    // A page was selected
    @Override
    protected void onPageSelected(int position) {
        currentPage = position;
        scrollOffset = 0;
        // Snaps the row to the selected title's resting offset, which drops any partial scroll.
        scrollX = titleOffsets == null || titleOffsets.length == 0 ? 0 : (int) titleOffsets[position];
        invalidate();
    }

    // The pager's adapter was replaced
    @Override
    protected void swapAdapter(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
        super.swapAdapter(oldAdapter, newAdapter);
        if (getPager() != null) {
            // The new adapter's titles must be re-measured before the next scroll callback reads
            // the arrays.
            onDataSetChanged();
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
        titleOffsets = new float[count];
        contentWidth = 0;

        // Before the first layout viewWidth is 0, so the start computed here is provisional;
        // onLayout shifts every title once the width is known.
        float center = viewWidth * 0.5f;
        for (int i = 0; i < count; i++) {
            // An adapter without titles gives null, drawn as no text.
            CharSequence title = adapter.getPageTitle(i);
            titles[i] = title == null ? "" : title.toString();
            titleWidths[i] = textPaint.measureText(titles[i]);
            // Each title starts after the previous one's width plus spacing; widths 100 and 80
            // with 24 spacing put title 1 124 pixels after title 0. Scrolling by titleOffsets[i]
            // moves title i's start to where title 0 starts.
            titleX[i] = (i == 0 ? (center - titleWidths[0] * 0.5f) : (titleX[i-1] + titleWidths[i - 1] + spacing));
            titleOffsets[i] = i == 0 ? 0 : titleOffsets[i - 1] + titleWidths[i - 1] + spacing;
            contentWidth += titleWidths[i] + spacing;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        viewWidth = r - l;
        viewHeight = b - t;
        // Puts the baseline half the text size below the vertical middle; a height of 48 and a
        // text size of 18 give 33.
        textY = (viewHeight + textSize) * 0.5f;

        // Center the content
        if (titles != null && titles.length > 0) {
            float center = viewWidth * 0.5f;
            // Shift that moves the first title's centre to the view's centre. Adding it to every
            // start keeps the gaps unchanged, and a repeated layout at the same width yields 0.
            float offset =  center - titleWidths[0] * 0.5f - titleX[0];
            for (int i = 0; i < titles.length; i++) {
                titleX[i] += offset;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until titles are measured, the strip is filled red and shows the current page and scroll
        // offset instead.
        if (titles == null) {
            canvas.drawColor(0xFFFF0000);
            canvas.drawText("pos:" + currentPage + ", off:" + scrollOffset, spacing, textY, textPaint);
        } else {
            for (int i = 0; i < titles.length; i++) {
                // The current title is drawn fully opaque and all others at alpha 0xBF.
                textPaint.setAlpha(i == currentPage ? 0xFF : 0xBF);
                canvas.drawText(titles[i], titleX[i] - scrollX, textY, textPaint);
            }
        }
    }
}
