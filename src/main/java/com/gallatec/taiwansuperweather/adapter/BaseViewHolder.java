/*
 * Common base for this package's row holders; T names the bound data type, though nothing here
 * uses it.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
