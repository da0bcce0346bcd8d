package com.branelin.nativeads;

import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: a loaded native ad. The stand-in
 * never loads one (every request fails), so no instance reaches the app; the members are the
 * ones the app calls on a response.
 */
public class NativeResponse {

    String title;
    String text;
    String callToAction;
    String clickDestinationUrl;
    private boolean destroyed;

    NativeResponse() {
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Clicks and impressions are not tracked: there is no ad server to report them to. */
    public void registerViewForInteraction(View view) {
    }

    /** No image is downloaded: the view is left as it is. */
    public void loadIconImage(ImageView imageView) {
    }

    /** No image is downloaded: the view is left as it is. */
    public void loadMainImage(ImageView imageView) {
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getClickDestinationUrl() {
        return clickDestinationUrl;
    }
}
