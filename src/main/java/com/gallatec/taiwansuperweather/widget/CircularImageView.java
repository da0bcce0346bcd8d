/*
 * Image view that shows bitmaps cropped to a circle. Bitmaps arriving through setImageBitmap,
 * setImageDrawable or setImageResource are wrapped in a RoundedBitmapDrawable set to circular
 * before reaching the base class. Other drawables pass through as they are, and setImageURI simply
 * defers to the base class.
 */
package com.gallatec.taiwansuperweather.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public class CircularImageView
        extends AppCompatImageView {

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory
                .create(getResources(), bm);
        // setCircular makes the drawable paint the bitmap as a circle.
        roundedBitmapDrawable.setCircular(true);
        // Going to super skips this class's own setImageDrawable, so the rounded drawable is
        // handed over directly.
        super.setImageDrawable(roundedBitmapDrawable);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only a BitmapDrawable exposes a bitmap to round; vectors, colours and other drawables
        // are shown as given.
        if (drawable instanceof BitmapDrawable) {
            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory
                    .create(getResources(), ((BitmapDrawable) drawable).getBitmap());
            roundedBitmapDrawable.setCircular(true);
            super.setImageDrawable(roundedBitmapDrawable);
        } else {
            super.setImageDrawable(drawable);
        }
    }

    @Override
    public void setImageResource(int resId) {
        Resources resources = getResources();
        // The resource is decoded straight to a bitmap so it goes through the same circular
        // wrapping as setImageBitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory
                .create(resources, bitmap);
        roundedBitmapDrawable.setCircular(true);
        super.setImageDrawable(roundedBitmapDrawable);
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
    }
}
