package com.branelin.nativeads;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: fills the views named by a ViewBinder
 * (looked up under the given view, or the view itself) from a native ad.
 */
public class BranelinNativeAdRenderer {

    private final ViewBinder viewBinder;

    public BranelinNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    public void renderAdView(View view, NativeResponse response) {
        setText(view, viewBinder.titleId, response.title);
        setText(view, viewBinder.textId, response.text);
        if (viewBinder.iconImageId != 0) {
            final View icon = view.findViewById(viewBinder.iconImageId);
            if (icon instanceof ImageView) {
                response.loadIconImage((ImageView) icon);
            }
        }
    }

    private static void setText(View view, int id, String text) {
        if (id == 0) return;
        final View target = view.findViewById(id);
        if (target instanceof TextView) {
            ((TextView) target).setText(text);
        }
    }
}
