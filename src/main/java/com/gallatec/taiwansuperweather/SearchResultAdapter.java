/*
 * Array adapter of regions whose getFilter returns the single SearchResultFilter built with it, so
 * list filtering uses that class's matching and writes back into this adapter.
 */
package com.gallatec.taiwansuperweather;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.gallatec.taiwansuperweather.app.Region;

import java.util.List;

class SearchResultAdapter extends ArrayAdapter<Region> {

    private Filter filter;
    
    SearchResultAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        filter = new SearchResultFilter(this);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }    
}
