/*
 * Feeds the article list to a RecyclerView and places two ad rows and an optional trailing loading
 * row among the loaded articles. setItems stores the current articles and a total count, and every
 * row count, view type and index calculation is derived from those two values. View type 0 is an
 * article, 1 an ad and 2 the loading row. onCreateViewHolder maps each type to its layout and
 * holder, and onBindViewHolder turns a list position back into an article index by subtracting the
 * ad rows above it. Holders call back into the adapter through itemClickListener.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gallatec.taiwansuperweather.R;
import com.gallatec.taiwansuperweather.app.BaseActivity;
import com.gallatec.taiwansuperweather.app.ChannelArticle;

import java.util.ArrayList;

public class ArticleAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private BaseActivity activity;
    private LayoutInflater inflater;
    private ArrayList<ChannelArticle> items;
    private int totalCount;
    /**
     * These defaults apply with the one-argument constructor. titleColor tints read articles, and
     * dimColor tints unread articles and the ad row text.
     */
    private int titleColor = 0xffa7a7a7, dimColor = 0xff4a4a4a;
    /**
     * Package-visible so the holders can call it directly; null means clicks are not reported.
     */
    ItemClickListener itemClickListener = null;

    public ArticleAdapter(BaseActivity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        items = new ArrayList<>();
        totalCount = 0;
    }

    public ArticleAdapter(BaseActivity activity, int titleColor, int dimColor) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        items = new ArrayList<>();
        totalCount = 0;
        this.titleColor = titleColor;
        this.dimColor = dimColor;
    }

    // Ad rows sit at positions 1 and 11; a loading row follows while more items remain.
    @Override
    public int getItemCount() {
        if (items == null) {
            return 1;
        }
        // An empty list shows no rows at all, not even the loading row.
        if (items.size() == 0) {
            return 0;
        }
        // While more articles remain, the count adds the ad rows and one loading row. With 5 of 20
        // loaded that is 5 + 1 + 1 = 7 rows, and with 15 of 40 it is 15 + 2 + 1 = 18.
        if (items.size() < totalCount) {
            if (items.size() < 10) {
                return items.size() + 1 + 1;
            }
            return items.size() + 2 + 1;
        } else {
            // When all are loaded, 8 articles give 9 rows with one ad, and 12 give 14 rows with
            // ads at positions 1 and 11.
            if (totalCount < 10) {
                return totalCount + 1;
            }
            return totalCount + 2;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null) {
            return 2;
        }
        // With everything loaded there is no loading row, so the last position is an ordinary
        // article or ad.
        if (items.size() == totalCount) {
            if (position == 1 || position == 11) {
                return 1;
            }
            return 0;
        }
        // Otherwise the last row is the loading row, and this is checked before the ad positions.
        if (position == getItemCount() - 1) {
            return 2;
        }
        if (position == 1 || position == 11) {
            return 1;
        }
        return 0;
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            case 0: {
                View view = inflater.inflate(R.layout.item_article, parent, false);
                holder = new ArticleViewHolder(activity, this, view, titleColor, dimColor);
                break;
            }
            case 1: {
                View view = inflater.inflate(R.layout.item_article_ad, parent, false);
                holder = new AdViewHolder(activity, this, view, dimColor);
                break;
            }
            case 2: {
                View view = inflater.inflate(R.layout.item_article_loading, parent, false);
                holder = new LoadingViewHolder(view);
                break;
            }
        }
        return holder;
    }

    public void setItems(ArrayList<ChannelArticle> items, int totalCount) {
        // Copies into the adapter's own list, so later changes to the caller's list structure do
        // not reach the adapter; null just clears it.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        this.totalCount = totalCount;
        // A full refresh is needed because the ad and loading row positions depend on both the
        // size and totalCount.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (holder instanceof ArticleViewHolder) {
            ArticleViewHolder articleViewHolder = (ArticleViewHolder)holder;
            // Skip the ad rows that precede this position.
            if (position > 11) {
                // Position 12 maps to items index 10, past both ad rows.
                articleViewHolder.bind(items.get(position-2));
            } else if (position > 1) {
                // Position 5 maps to index 4, past the first ad row.
                articleViewHolder.bind(items.get(position-1));
            } else {
                articleViewHolder.bind(items.get(position));
            }
        } else if (holder instanceof AdViewHolder) {
            AdViewHolder adViewHolder = (AdViewHolder)holder;
            // The ad holder receives the row position, which decides whether it loads again.
            adViewHolder.bind(position);
        }
    }
}
