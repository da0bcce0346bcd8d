/*
 * Draws a horizontal strip of forecast columns, one per entry. Each column has day and time
 * labels, a weather icon, a rain probability when relevant, a dot at a height set by the
 * temperature joined by a line to the previous column, and the temperature value. setData converts
 * each average into the configured unit, computeRange finds the vertical scale, and requestLayout
 * resizes the view to one fixed-width column per forecast. With no data it draws placeholder text
 * and a flat default series. Icons come from a static LruCache that every instance shares, keyed
 * by drawable resource id.
 */
package com.gallatec.taiwansuperweather.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.View;

import com.gallatec.taiwansuperweather.R;
import com.gallatec.taiwansuperweather.app.BaseActivity;
import com.gallatec.taiwansuperweather.app.ForecastTemperature;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.Weather;

public class TempLineChart extends View {
    /**
     * Eighteen placeholder values used when there are no forecasts; with the 19 to 21 range they
     * draw a flat line at mid-height.
     */
    private final int[] defaultTemperatures = new int[]{
            20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20
    };
    /**
     * Created on first use and kept for the life of the process.
     */
    private static LruCache<Integer, Bitmap> bitmapCache;
    private static final String[] dayLabels = {
            "今天", "明天", "後天", "錯誤"
    };
    private ForecastTemperature[] forecasts;

    private int[] temperatures;
    private int maxTemp;
    private int minTemp;

    /**
     * All sizes below are dp values converted to pixels in init.
     */
    private float iconOffset;

    private float iconSpacing;
    private float labelTextSize;
    private float valueTextSize;
    private float strokeWidth;
    private float smallTextSize;
    private float circleSize;
    private float columnWidth;
    private float totalHeight;
    private float plotHeight;
    private float plotTop;
    private float valueBaseline;

    private Paint paint;
    private Rect textBounds;

    public static Bitmap loadBitmap(Context context, int resId) {
        if (bitmapCache == null) {
            // The budget is in bytes, since sizeOf returns byte counts: a 64 MB heap allows 54 MB
            // of decoded bitmaps.
            int maxSize = (int) (Runtime.getRuntime()
                .maxMemory() - 10 * 1024 * 1024);
            bitmapCache = new LruCache<Integer, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(Integer key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }
        if (bitmapCache.get(resId) != null) {
            return bitmapCache.get(resId);
        } else {
            // On a miss the resource is decoded and cached; running out of memory is logged and
            // returns null, which onDraw treats as having no icon.
            try {
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resId);
                bitmapCache.put(resId, bm);
                return bm;
            } catch (OutOfMemoryError e) {
                BaseActivity.logException(context, "TempLineChart.getBitmap", e, false);
                return null;
            }
        }
    }

    private void computeRange() {
        // Empty or missing data swaps in the default series and a fixed range of 19 to 21.
        if (forecasts == null || forecasts.length <= 0) {
            this.temperatures = defaultTemperatures;
            this.minTemp = 19;
            this.maxTemp = 21;
            return;
        }

        // Both bounds start at the first value, so else-if is enough: no value can be both below
        // the minimum and above the maximum.
        this.minTemp = this.maxTemp = this.temperatures[0];
        for (int i = 1; i < temperatures.length; i++) {
            if (temperatures[i] < minTemp) {
                this.minTemp = temperatures[i];
            } else if (temperatures[i] > maxTemp) {
                this.maxTemp = temperatures[i];
            }
        }

        // Widening keeps the divisor in onDraw above zero and leaves room around a nearly flat
        // series; 25, 25, 26 becomes 24 to 27.
        if (maxTemp - minTemp < 2) {
            minTemp--;
            maxTemp++;
        }
    }

    public TempLineChart(Context context) {
        super(context);
        init();
    }

    public TempLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TempLineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public TempLineChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The day label uses its own text size as its baseline, 12dp from the top; the time
        // baseline sits at 31dp and the icon top at 40dp.
        float textHeight = labelTextSize;
        float halfWidth = columnWidth / 2;

        for (int i = 0; i < temperatures.length; i++) {
            // Column centre: with 53dp columns, the first sits at 26.5dp.
            float x = halfWidth + columnWidth * i;

            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(labelTextSize);
            // DAY
            String label = forecasts == null ? "----" : dayLabels[forecasts[i].date];

            paint.getTextBounds(label, 0, label.length(), textBounds);
            canvas.drawText(label, x - textBounds.width() / 2, textHeight, paint);

            // TIME
            paint.setTextSize(valueTextSize);
            label = forecasts == null ? "--:--" : forecasts[i].time;
            paint.getTextBounds(label, 0, label.length(), textBounds);
            canvas.drawText(label, x - textBounds.width() / 2,
                    textHeight + iconSpacing + valueTextSize, paint);

            boolean isDay = true;
            if (forecasts != null) {
                try {
                    // The first two characters of the time are read as the hour; hours 6 through
                    // 17 count as day, and an unparsable time keeps the day icon.
                    int hour = Integer.parseInt(forecasts[i].time.substring(0, 2));
                    isDay = hour >= 6 && hour < 18;
                } catch (NumberFormatException ignored) {
                }
            }
            Bitmap bm = loadBitmap(getContext(),
                    forecasts == null ? R.drawable.clear : forecasts[i].getTemperature(isDay));

            if (bm != null) {
                canvas.drawBitmap(bm, x - bm.getWidth() / 2,
                        textHeight + iconSpacing + valueTextSize + iconOffset, paint);
            }

                /*
                 * Scale the rain % if necessary
                 */
            if (forecasts != null) {
                if (forecasts[i].weatherDesc.contains("雨") &&
                        forecasts[i].rainProb > 0) {
                    // Three digits get the smaller 4 x strokeWidth text (8dp instead of 10dp) and
                    // sit closer to the column's right edge. Both cases right-align the number and
                    // put its baseline smallTextSize above valueBaseline, at 73dp.
                    if (forecasts[i].rainProb >= 100) {
                        paint.setTextSize(4 * strokeWidth);
                        String s = String
                                .valueOf(forecasts[i].rainProb);
                        paint.getTextBounds(s, 0, s.length(), textBounds);
                        canvas.drawText(s, x + halfWidth - strokeWidth
                                - textBounds.width(), valueBaseline
                                - smallTextSize, paint);
                    } else {
                        paint.setTextSize(smallTextSize);
                        String s = String
                                .valueOf(forecasts[i].rainProb);
                        paint.getTextBounds(s, 0, s.length(), textBounds);
                        canvas.drawText(s, x + halfWidth
                                - iconSpacing - textBounds.width(),
                                valueBaseline - smallTextSize, paint);
                    }
                }
            }

                /*
                 * Draw the ball and the line
                 */
            float yA = plotTop +
                    (1 - (1.f * temperatures[i] - minTemp) / (maxTemp - minTemp)) * plotHeight;
            // yA maps maxTemp to plotTop and minTemp to plotTop + plotHeight; with a range of 18
            // to 22, a value of 20 lands 22dp below plotTop, halfway down.
            paint.setStyle(Paint.Style.FILL);
            // A translucent 18dp halo sits behind a white dot whose diameter reuses smallTextSize,
            // 10dp.
            paint.setColor(0x1fffffff);
            canvas.drawCircle(x, yA, circleSize / 2, paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(x, yA, smallTextSize / 2, paint);
            // Each column draws the segment back to the previous column's point, so n points give
            // n - 1 segments, stroked at strokeWidth.
            if (i > 0) {
                float yB = plotTop +
                        (1 - (1.f * temperatures[i - 1] - minTemp) / (maxTemp - minTemp))
                                * plotHeight;
                paint.setStrokeWidth(strokeWidth);
                canvas.drawLine(x, yA, x - columnWidth, yB, paint);
            }

                /*
                 * DRaw the text
                 */
            String text = Weather.formatTemperature(0, temperatures[i]);
            paint.setTextSize(labelTextSize);
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // The value sits one valueTextSize above the dot's centre, in the white left on the
            // paint by the dot.
            canvas.drawText(text, x - textBounds.width() / 2, yA - valueTextSize,
                    paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred width is one column per forecast, rounded to whole pixels: 7 forecasts with
        // 106px columns give 742. With no forecasts it is 0, and preferred height is the fixed
        // 184dp.
        int prefWidth = forecasts == null ? 0 : (int) (columnWidth * forecasts.length + 0.5f);
        int prefHeight = (int) (totalHeight + 0.5f);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(prefWidth, widthSize);
        } else {
            //Be whatever you want
            width = prefWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(prefHeight, heightSize);
        } else {
            //Be whatever you want
            height = prefHeight;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    /**
     * forecasts must not be null. Averages are formatted in the configured unit and parsed back;
     * "--°" becomes -999, which also counts toward the range. requestLayout follows because width
     * depends on the count. An empty array counts as no forecasts: the default series is drawn.
     */
    public void setData(ForecastTemperature[] forecasts) {
        // Storing null here sends onDraw and onMeasure down their no-data paths; temperatures is
        // still allocated and then replaced by computeRange.
        this.forecasts = forecasts.length > 0 ? forecasts : null;
        this.temperatures = new int[forecasts.length];
        int unit = GlobalVariable.getConfigStore().temperatureUnit;
        for (int x = 0; x < forecasts.length; x++) {
            String temp = Weather.formatTemperature(unit, forecasts[x].avgTemp);
            if (temp.equals("--°")) {
                temperatures[x] = -999;
            } else {
                // A value such as "23°" parses to 23.
                temp = temp.replace("°", "");
                temperatures[x] = Integer.parseInt(temp);
            }
        }

        // The range must follow the series, because onDraw divides by maxTemp - minTemp.
        computeRange();
        requestLayout();
    }

    private void init() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        this.iconSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        this.iconOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, metrics);

        this.labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
        this.valueTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, metrics);

        this.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        this.smallTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

        this.circleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, metrics);
        this.columnWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53, metrics);
        this.totalHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 184, metrics);
        this.plotHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, metrics);
        this.plotTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, metrics);
        this.valueBaseline = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 83, metrics);

        paint = new Paint();
        paint.setTypeface(RobotoTextView.getTypeface(getContext(), "fonts/roboto-regular.ttf", null));
        paint.setAntiAlias(true);

        textBounds = new Rect();
        // Sets the default series and range, so a draw before setData has values to plot.
        computeRange();
    }
}
