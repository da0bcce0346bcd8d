/*
 * Binds one article row: title, content and date text, colours that show whether the article was
 * read, a thumbnail from the shared bitmap loader, and a click handler that opens the article.
 * bind runs on every rebind. When the article id matches the last bound one, it only refreshes the
 * text and colours, so the image request and click listener are set once per article. The image
 * view's tag holds the URL last requested, so a late result for a recycled row is dropped.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatec.taiwansuperweather.ArticleActivity;
import com.gallatec.taiwansuperweather.R;
import com.gallatec.taiwansuperweather.app.BaseActivity;
import com.gallatec.taiwansuperweather.app.ChannelArticle;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import app.images.BitmapLoader;

public class ArticleViewHolder extends BaseViewHolder<ChannelArticle> {
    private BaseActivity activity;
    private ArticleAdapter adapter;
    /**
     * activeColor marks read articles and inactiveColor unread ones.
     */
    private int activeColor, inactiveColor;
    private TextView titleView, descriptionView, dateView;
    private ImageView imageView;
    /**
     * No article bound yet. Rebinding the same articleId refreshes only the texts and read colours.
     */
    private long boundArticleId = -1;

    public ArticleViewHolder(BaseActivity activity, ArticleAdapter adapter, final View itemView, int activeColor, int inactiveColor) {
        super(itemView);

        this.activity = activity;
        this.adapter = adapter;
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
        titleView = (TextView) itemView.findViewById(R.id.title);
        descriptionView = (TextView) itemView.findViewById(R.id.description);
        dateView = (TextView) itemView.findViewById(R.id.date);
        imageView = (ImageView) itemView.findViewById(R.id.image);
    }

    public void bind(final ChannelArticle article) {
        titleView.setText(article.title);
        descriptionView.setText(article.content);
        dateView.setText(article.datetime);

        // Colours are set before the id check. After markRead and notifyDataSetChanged, this
        // recolours a row that already shows this article.
        if (article.read) {
            titleView.setTextColor(activeColor);
            descriptionView.setTextColor(activeColor);
            dateView.setTextColor(activeColor);
        } else {
            titleView.setTextColor(inactiveColor);
            descriptionView.setTextColor(inactiveColor);
            dateView.setTextColor(inactiveColor);
        }

        if (boundArticleId == article.articleId) {
            return;
        }

        boundArticleId = article.articleId;
        final String imageUrl = article.image;
        // The URL tag is set before the request so the callback can tell whether the row has since
        // moved to another article.
        imageView.setTag(R.id.image_url, imageUrl);
        GlobalVariable.bitmapLoader.loadIntoViewWithPrefix(imageView, imageUrl, "article_list", new BitmapLoader.BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                // Results for a URL this view no longer shows are ignored. A null bitmap shows the
                // placeholder.
                if (imageUrl.equals(imageView.getTag(R.id.image_url))) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(R.drawable.img_article_placeholder);
                    }
                }
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The article is marked read and the whole list refreshed, so this row is redrawn
                // in the read colour.
                ChannelArticle.markRead(article);
                adapter.notifyDataSetChanged();
                if (adapter.itemClickListener != null) {
                    adapter.itemClickListener.onArticleClick(itemView);
                }
                activity.logEventWithLabel("article_list", "click", article.title);
                activity.startActivity(ArticleActivity.createIntent(activity, article));
                // Replaces the default activity transition with the app's enter animation.
                activity.overridePendingTransition(R.anim.enter_in, R.anim.enter_out);
            }
        });
    }
}
