/*
 * Text view that replaces the platform sans-serif typefaces with Roboto fonts bundled as assets.
 * Each setTypeface overload compares the requested typeface with sans-serif, light, thin and
 * condensed and asks getTypeface for the matching asset. It passes the requested typeface along as
 * the one to use if loading fails. Fonts are cached by asset path in a static table that belongs
 * to this class alone, apart from the radio button's table, so an asset used by both classes is
 * loaded once for each.
 */
package com.gallatec.taiwansuperweather.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Locale;

/**
 * this block of codes is used to setting up default font development.
 */
@SuppressWarnings("ALL")
public class RobotoTextView extends TextView {

    @SuppressWarnings("all")
    public RobotoTextView(Context context) {
        super(context);
    }

    @SuppressWarnings("all")
    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("all")
    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("all")
    public RobotoTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private static final Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    /**
     * A cache hit skips the asset manager entirely. A failed load logs the error and returns
     * fallbackTypeface, caches nothing, and leaves the next call free to retry.
     */
    public static Typeface getTypeface(Context context, String assetPath, Typeface fallbackTypeface) {
        synchronized (fontCache) {
            if (!fontCache.containsKey(assetPath)) {
                try {
                    AssetManager assetMgr = context.getAssets();
                    Typeface typeface = Typeface.createFromAsset(assetMgr, assetPath);
                    fontCache.put(assetPath, typeface);
                } catch (Exception e) {
                    Log.e("RobotoTextView", String.format(Locale.TAIWAN, "Could not get typeface '%s' because %s", assetPath, e.getMessage()));
                    // Callers pass the typeface they were given, so a missing asset leaves the
                    // view with the requested typeface; for a null request that is null again.
                    return fallbackTypeface;
                }
            }
            return fontCache.get(assetPath);
        }
    }

    @Override
    public void setTypeface(Typeface tf) {
        // null and condensed both map to the thin asset, as does thin itself; sans-serif maps to
        // regular and light to light.
        if (tf == null || tf.equals(Typeface.create("sans-serif-condensed", Typeface.NORMAL))) {
            super.setTypeface(
                    RobotoTextView.getTypeface(this.getContext(),
                            "fonts/roboto-thin.ttf",
                            tf));
        } else {
            if (tf.equals(Typeface.create("sans-serif", Typeface.NORMAL))) {
                super.setTypeface(
                        RobotoTextView.getTypeface(this.getContext(),
                                "fonts/roboto-regular.ttf",
                                tf));
            } else if (tf.equals(Typeface.create("sans-serif-light", Typeface.NORMAL))) {
                super.setTypeface(
                        RobotoTextView.getTypeface(this.getContext(),
                                "fonts/roboto-light.ttf",
                                tf));
            } else if (tf.equals(Typeface.create("sans-serif-thin", Typeface.NORMAL))) {
                super.setTypeface(
                        RobotoTextView.getTypeface(this.getContext(),
                                "fonts/roboto-thin.ttf",
                                tf)
                );
            } else {
                // Any unmatched typeface is applied as given.
                super.setTypeface(tf);
            }
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Unlike the one-argument form, every family here, condensed included, is created in the
        // requested style before comparing, and the style is passed on to the base class together
        // with the chosen asset.
        if (tf == null || tf.equals(Typeface.create("sans-serif-condensed", style))) {
            super.setTypeface(
                    RobotoTextView.getTypeface(this.getContext(),
                            "fonts/roboto-thin.ttf",
                            tf),
                    style
            );
        } else {
            if (tf.equals(Typeface.create("sans-serif", style))) {
                //@formatter:off
                super.setTypeface(
                        RobotoTextView.getTypeface(this.getContext(),
                                "fonts/roboto-regular.ttf",
                                tf),
                        style);
                //@formatter:on
            } else if (tf.equals(Typeface.create("sans-serif-light", style))) {
                //@formatter:off
                super.setTypeface(
                        RobotoTextView.getTypeface(this.getContext(),
                                "fonts/roboto-light.ttf",
                                tf),
                        style);
                //@formatter:on
            } else if (tf.equals(Typeface.create("sans-serif-thin", style))) {
                super.setTypeface(
                        RobotoTextView.getTypeface(this.getContext(),
                                "fonts/roboto-thin.ttf",
                                tf),
                        style);
            } else {
                super.setTypeface(tf, style);
            }
        }
    }

}
