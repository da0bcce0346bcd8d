package com.gallatec.taiwansuperweather;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatec.taiwansuperweather.adapter.ArticleAdapter;
import com.gallatec.taiwansuperweather.adapter.ItemClickListener;
import com.gallatec.taiwansuperweather.app.BaseActivity;
import com.gallatec.taiwansuperweather.app.BaseFragment;
import com.gallatec.taiwansuperweather.app.ChannelArticle;

import java.util.ArrayList;

/**
 * Fragment for article list
 */
public class HourlyListFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private ArticleAdapter adapter = null;
    private ArrayList<ChannelArticle> pendingItems = null;
    /**
     * Total count 0 is used when setItems was never called before the view was created.
     */
    private int pendingTotalCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, null);

        adapter = new ArticleAdapter((BaseActivity) getActivity(), 0xff8f8f8f, Color.WHITE);
        if (pendingItems != null) {
            // The total count is applied together with the pending items. It is ignored when there
            // are none.
            adapter.setItems(pendingItems, pendingTotalCount);
        }

        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onAdClick(View view) {

            }

            @Override
            public void onArticleClick(View view) {
                // After an article click, the whole list is redrawn so every row reflects the
                // adapter's current state.
                adapter.notifyDataSetChanged();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Items and total count are kept and applied each time the adapter is created, since the view
     * may be destroyed and created again.
     */
    public void setItems(ArrayList<ChannelArticle> items, int totalCount) {
        pendingItems = items;
        pendingTotalCount = totalCount;
        if (adapter != null) {
            adapter.setItems(items, totalCount);
        }
    }

}
