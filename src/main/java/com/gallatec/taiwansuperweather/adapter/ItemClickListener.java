/*
 * Lets the list's host hear about article and ad row clicks, each reported with the clicked row
 * view.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.view.View;

public interface ItemClickListener {
    void onArticleClick(View view);
    void onAdClick(View view);
}
