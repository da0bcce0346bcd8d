package com.branelin.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: the container a native ad's creative
 * is placed in. Usable in layouts; the stand-in places nothing in it.
 */
public class CreativeSpace extends FrameLayout {

    public CreativeSpace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
