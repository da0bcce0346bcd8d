package com.branelin.nativeads;

import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: a loaded native ad, a plain one whose
 * texts name its placement. It has no image and no landing page; a registered view reports its
 * impression and clicks to the request's event listener.
 */
public class NativeResponse {

    final String title;
    final String text;
    private final BranelinNative.BranelinNativeEventListener eventListener;
    private boolean impressed;

    NativeResponse(String adUnitId, BranelinNative.BranelinNativeEventListener eventListener) {
        title = "Branelin 廣告 " + adUnitId;
        text = "廣告版位 " + adUnitId;
        this.eventListener = eventListener;
    }

    public boolean isDestroyed() {
        return false;
    }

    public void registerViewForInteraction(View view) {
        if (eventListener == null) return;
        if (!impressed) {
            impressed = true;
            eventListener.onNativeImpression(view);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventListener.onNativeClick(v);
            }
        });
    }

    /** The ad has no image: the view is cleared. */
    public void loadIconImage(ImageView imageView) {
        imageView.setImageDrawable(null);
    }

    /** The ad has no image: the view is cleared. */
    public void loadMainImage(ImageView imageView) {
        imageView.setImageDrawable(null);
    }

    public String getCallToAction() {
        return "了解更多";
    }

    /** No landing page. */
    public String getClickDestinationUrl() {
        return null;
    }
}
