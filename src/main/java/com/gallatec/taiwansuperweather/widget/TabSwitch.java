/*
 * Pill-shaped two-option switch: a white rounded background, a red rounded highlight under the
 * selected label, and the labels drawn on top. onSizeChanged derives the radius, cell width,
 * highlight bounds and label centres from the view size, and onDraw reads them, so nothing lines
 * up before the first size pass. A touch-down inside an unselected cell calls setSelected, which
 * starts a 300 ms overshooting animator. The animator's update listener writes offset, sliding the
 * highlight from the old cell to the new one, and the click listener is told the new index.
 */
package com.gallatec.taiwansuperweather.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

public class TabSwitch extends View {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private float textSize;

    private final String[] labels = new String[]{
            "最新消息", "氣象頻道"
    };
    /**
     * The start and end x position of the each item (not including the rounded rect radius)
     */
    private float[][] itemBounds;
    /**
     * Horizontal centre of each cell, used both to place labels and to measure how far the
     * highlight travels.
     */
    private float[] itemCenters;

    private Paint paint;
    private float radius;
    private float itemWidth;

    private int selectedIndex;
    private int previousIndex;
    /**
     * Distance of the animated highlight from the selected cell, in cells: nonzero while moving
     * and 0 at rest.
     */
    private float offset;

    private int width;
    private int height;

    private OnItemClickListener itemClickListener;

    private ValueAnimator animator;
    private Interpolator interpolator;
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener;

    public TabSwitch(Context context) {
        super(context);
        init();
    }

    public TabSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TabSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Operates on pixels
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);

        // A rectangle between two end circles of radius height/2 forms a stadium exactly as tall
        // as the view.
        canvas.drawRect(radius, 0, width - radius, height, paint);
        canvas.drawCircle(radius, radius, radius, paint);
        canvas.drawCircle(width - radius, radius, radius, paint);

        // Example: width 300 and height 40 give radius 20 and cells of 150. Moving from 0 to 1
        // starts with offset -1, so offsetX is -150 and the highlight sits over cell 0, then
        // reaches cell 1 at offset 0. Going from 1 to 0 starts at +1, so abs() gives the right
        // direction either way.
        float offsetX = Math.abs(itemCenters[previousIndex] - itemCenters[selectedIndex]) * offset;
        float left = itemBounds[selectedIndex][0] + offsetX;
        float right = itemBounds[selectedIndex][1] + offsetX;

        // Overshoot can push the highlight past either end; clamping keeps its end circles inside
        // the background.
        left = Math.max(left, radius);
        right = Math.min(right, width - radius);

        paint.setColor(0xFFD42048);

        canvas.drawRect(left, 0, right, height, paint);
        canvas.drawCircle(left, radius, radius, paint);
        canvas.drawCircle(right, radius, radius, paint);

        // ascent is negative, so this is the glyph height; the baseline below then centres the
        // text on the midline at y = radius.
        float textHeight = -(paint.descent() + paint.ascent());

        for (int i = 0; i < labels.length; i++) {
            if (i == selectedIndex) {
                paint.setColor(0xFFFFFFFF);
            } else {
                paint.setColor(0xFF2A2A2A);
            }
            float textWidth = paint.measureText(labels[i]);

            canvas.drawText(labels[i], itemCenters[i] - textWidth * 0.5f, radius + textHeight * 0.5f, paint);
        }

        // Layout preview only: outlines each label's measured box in blue.
        if(isInEditMode()) {
            paint.setColor(0xFF0000FF);
            paint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < labels.length; i ++) {
                float textWidth = paint.measureText(labels[i]);

                canvas.drawRect(itemCenters[i] - textWidth * 0.5f, radius - textHeight * 0.5f,
                        itemCenters[i] + textWidth * 0.5f, radius + textHeight * 0.5f, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        // Half the height, so the end circles span the full height; for 40px it is 20.
        radius = height * 0.5f;
        itemWidth = width * 1.f / labels.length;

        for (int i = 0; i < labels.length; i++) {
            // Bounds are inset by radius at both ends because the highlight adds a circle of that
            // radius at each end, so the highlight covers the whole cell.
            itemBounds[i][0] = itemWidth * i + radius;
            itemBounds[i][1] = itemWidth * (i + 1) - radius;

            itemCenters[i] = itemWidth * (i + 0.5f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The view is clickable, so super returns true for the down event, and selection happens
        // on touch-down rather than on release.
        boolean result = super.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN && result) {
            float x = event.getX();

            for (int i = 0; i < labels.length; i++) {
                // A touch exactly on the shared edge matches the lower index first, and the loop
                // stops there.
                if (x >= itemWidth * i && x <= itemWidth * (i + 1)) {
                    if (selectedIndex != i) {
                        setSelected(i);

                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(selectedIndex);
                        }
                    }

                    break;
                }
            }
        }

        return result;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public void setSelected(int index) {
        // Reselecting the current index does nothing: no animation and no callback.
        if (selectedIndex != index) {
            if (animator != null) {
                animator.cancel();
            }

            // Animates from the old index to the new one; the update listener subtracts the new
            // index to turn the value into offset.
            animator = ValueAnimator.ofFloat(selectedIndex, index);
            animator.setDuration(300);
            animator.setInterpolator(interpolator);
            animator.addUpdateListener(animatorUpdateListener);
            animator.start();

            previousIndex = selectedIndex;
            selectedIndex = index;

            invalidate();
        }
    }

    private void init() {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                18, getResources().getDisplayMetrics());

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);

        selectedIndex = previousIndex = 0;
        offset = 0;

        itemBounds = new float[labels.length][2];
        itemCenters = new float[labels.length];

        setClickable(true);

        interpolator = new OvershootInterpolator();

        animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // selectedIndex already holds the new index here, so offset runs toward 0 and
                // briefly overshoots past it.
                offset = ((Float)animation.getAnimatedValue()) - selectedIndex;
                invalidate();
            }
        };
    }
}
