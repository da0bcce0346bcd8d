/*
 * Holds the trailing loading row; onBindViewHolder ignores it, so its layout is shown as inflated.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.view.View;

public class LoadingViewHolder extends BaseViewHolder<Void> {
    public LoadingViewHolder(View view) {
        super(view);
    }
}
