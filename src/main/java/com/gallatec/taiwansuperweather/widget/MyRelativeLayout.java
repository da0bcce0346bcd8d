/*
 * RelativeLayout subclass whose constructors and onSizeChanged only pass through to
 * RelativeLayout, so it measures, lays out and reacts to size changes exactly as its base class
 * does.
 */
package com.gallatec.taiwansuperweather.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

@SuppressWarnings("ALL")
public class MyRelativeLayout extends RelativeLayout {

    @SuppressWarnings("all")
    public MyRelativeLayout(Context context) {
        super(context);
    }

    @SuppressWarnings("all")
    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("all")
    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The four-argument framework constructor exists only from API 21, as the TargetApi annotation
     * records.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("all")
    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
