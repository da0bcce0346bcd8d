package com.branelin.common;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: the overlay an expanded ad is shown
 * in, added on top of the activity content. The stand-in never expands an ad, so it never adds one.
 */
public class CloseableLayout extends FrameLayout {

    public CloseableLayout(Context context) {
        super(context);
    }
}
