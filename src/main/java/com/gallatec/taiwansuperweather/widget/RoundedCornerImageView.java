/*
 * Image view that clips everything it draws to a rectangle with 12dp rounded corners. The clip
 * path is rebuilt from the current size on every draw, and the normal image drawing then runs
 * inside it.
 */
package com.gallatec.taiwansuperweather.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class RoundedCornerImageView extends ImageView {
    private float cornerRadius;
    private Path clipPath;
    private RectF clipRect;

    public RoundedCornerImageView(Context context) {
        super(context);
        init();
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init();
    }

    private void init() {
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                12, getResources().getDisplayMetrics());
        clipPath = new Path();
        clipRect = new RectF();
        // Canvas.clipPath is not supported under hardware acceleration before API 18, so older
        // devices draw this view on a software layer with an anti-aliased, bitmap-filtering paint.
        if (Build.VERSION.SDK_INT < 18) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            setLayerType(LAYER_TYPE_SOFTWARE, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipRect.set(0, 0, getWidth(), getHeight());
        // Reset is needed because addRoundRect appends to the path; without it, each draw would
        // add another shape.
        clipPath.reset();
        clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
