/*
 * Radio button that swaps the platform sans-serif typefaces for Roboto fonts bundled as assets.
 * Both setTypeface overloads compare the requested typeface with sans-serif, light, thin and
 * condensed. They load the matching asset through getTypeface, which keeps one Typeface per asset
 * path in a static table shared by all instances.
 */
package com.gallatec.taiwansuperweather.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatRadioButton;

import java.util.Hashtable;
import java.util.Locale;

@SuppressWarnings("ALL")
public class RobotoRadioButton extends AppCompatRadioButton {

    /**
     * Keyed by asset path; being static, loaded fonts outlive individual buttons.
     */
    private static final  Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();


    /**
     * Loads each asset once, and the synchronized block stops two threads from both creating the
     * same font on a first call. A failed load logs the error and returns null without caching
     * anything, so the next call tries the asset again.
     */
    public static Typeface getTypeface(Context context, String assetPath) {
        synchronized (fontCache) {
            if (!fontCache.containsKey(assetPath)) {
                try {
                    AssetManager assetMgr = context.getAssets();
                    Typeface typeface = Typeface.createFromAsset(assetMgr, assetPath);
                    fontCache.put(assetPath, typeface);
                } catch (Exception e) {
                    Log.e("RobotoRadioButton", String.format(Locale.TAIWAN, "Could not get typeface '%s' because %s", assetPath, e.getMessage()));
                    return null;
                }
            }
            return fontCache.get(assetPath);
        }
    }

    public RobotoRadioButton(Context context) {
        super(context);
    }

    public RobotoRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RobotoRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTypeface(Typeface tf) {
        // A null typeface and condensed both get the thin asset, as does thin below; any unmatched
        // typeface is applied unchanged.
        if (tf == null || tf.equals(Typeface.create("sans-serif-condensed", Typeface.NORMAL))) {
            super.setTypeface(
                    getTypeface(getContext(), "fonts/roboto-thin.ttf")
            );
        } else {
            if (tf.equals(Typeface.create("sans-serif", Typeface.NORMAL))) {
                super.setTypeface(
                        getTypeface(getContext(), "fonts/roboto-regular.ttf"));
            } else if (tf.equals(Typeface.create("sans-serif-light", Typeface.NORMAL))) {
                super.setTypeface(
                        getTypeface(getContext(), "fonts/roboto-light.ttf"));
            } else if (tf.equals(Typeface.create("sans-serif-thin", Typeface.NORMAL))) {
                super.setTypeface(
                        getTypeface(getContext(), "fonts/roboto-thin.ttf"));
            } else {
                super.setTypeface(tf);
            }
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (tf == null || tf.equals(Typeface.create("sans-serif-condensed", Typeface.NORMAL))) {
            super.setTypeface(
                    getTypeface(getContext(), "fonts/roboto-thin.ttf")
            );
        } else {
            // Here sans-serif and light are created in the requested style before comparing and
            // keep that style, while condensed and thin are compared as NORMAL and applied without
            // a style.
            if (tf.equals(Typeface.create("sans-serif", style))) {
                super.setTypeface(
                        getTypeface(getContext(), "fonts/roboto-regular.ttf"),
                        style
                );
            } else if (tf.equals(Typeface.create("sans-serif-light", style))) {
                super.setTypeface(
                        getTypeface(getContext(), "fonts/roboto-light.ttf"),
                        style
                );
            } else if (tf.equals(Typeface.create("sans-serif-thin", Typeface.NORMAL))) {
                super.setTypeface(
                        getTypeface(getContext(), "fonts/roboto-thin.ttf"));
            } else {
                super.setTypeface(tf, style);
            }
        }
    }
}
