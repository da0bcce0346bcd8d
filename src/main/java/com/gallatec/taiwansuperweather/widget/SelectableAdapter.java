package com.gallatec.taiwansuperweather.widget;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * Adapter that also selects items, maps a view back to its position and moves the selected item.
 */
public abstract class SelectableAdapter extends BaseAdapter {

    public abstract void selectItem(int position);

    public abstract int getPositionOf(View view);

    public abstract void onItemsChanged();

    public abstract boolean moveSelectedDown();

    public abstract boolean moveSelectedUp();
}
