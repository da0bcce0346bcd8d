package com.gallatec.taiwansuperweather;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatec.taiwansuperweather.adapter.ChannelAdapters;
import com.gallatec.taiwansuperweather.app.BaseFragment;
import com.gallatec.taiwansuperweather.app.Channel;

import java.util.ArrayList;

public class ForecastListFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private ChannelAdapters.ChannelAdapter adapter = null;
    private ArrayList<Channel> pendingItems = null;


    /**
     * The items are kept for onCreateView. Once the view exists, the visible view holders are also
     * rebound in place and the list is handed to the adapter.
     */
    public void setItems(ArrayList<Channel> items) {
        // Only the latest items are kept. An earlier list is replaced.
        pendingItems = items;
        if (adapter != null) {
            for (int index = 0; index < items.size(); index++) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(index);
                // Positions that are off screen have no view holder and are skipped.
                if (viewHolder instanceof ChannelAdapters.ChannelViewHolder)
                    ((ChannelAdapters.ChannelViewHolder) viewHolder).bind(items.get(index));
            }
            adapter.setChannels(items);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, null);

        adapter = new ChannelAdapters.ChannelAdapter(getActivity());
        // The latest items are applied to each new adapter, since the view may be created again.
        if (pendingItems != null) {
            adapter.setChannels(pendingItems);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Loading still in progress in the adapter is cancelled when the view goes away.
        adapter.cancelLoad();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are passed on to the adapter, which made the request.
        adapter.onPermissionsResult(requestCode, permissions, grantResults);
    }
}
