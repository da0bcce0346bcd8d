/*
 * Shows one list row that holds an ad, filled by an AdLoader configured with a Branelin native
 * unit and a Facebook placement, with a fallback prompt that sends the user to this app's store
 * page. The constructor builds the loader, whose callbacks write into this row's views, looks
 * those views up, and then shows the prompt so the row has content before any ad arrives. bind
 * starts a new load only when the adapter position changes. The Branelin and fallback paths strip
 * any Facebook AdChoices icon left in this recycled row by an earlier Facebook ad.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branelin.mobileads.BranelinFloatAd;
import com.branelin.nativeads.BranelinNativeAdRenderer;
import com.branelin.nativeads.NativeResponse;
import com.branelin.nativeads.RequestParameters;
import com.branelin.nativeads.ViewBinder;
import com.facebook.ads.AdIconView;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.gallatec.taiwansuperweather.R;
import com.gallatec.taiwansuperweather.app.BaseActivity;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;

public class AdViewHolder extends BaseViewHolder<Integer> {
    /**
     * -1 marks that no position has been bound yet, so the first bind always loads.
     */
    private int position = -1;
    private BaseActivity activity;
    private ArticleAdapter adapter;
    private AdLoader adLoader;
    private TextView titleView, bodyView, ctaView;
    private ImageView imageView;
    private  AdIconView fbIconView;
    private NativeAdLayout fbAdLayout;
    /**
     * Built on the first Facebook bind and returned on each later one; it holds the row, the
     * Facebook icon view and a one-element list containing the row.
     */
    private AdLoader.NativeViews nativeAdBinder;

    public AdViewHolder(BaseActivity activity, ArticleAdapter adapter, final View itemView, int textColor) {
        super(itemView);

        this.activity = activity;
        this.adapter = adapter;

        AdLoader.Builder builder = new AdLoader.Builder(activity);
        builder.setApiKey("channel_ad_percent");
        builder.setNativeAd("YOUR_BRANELIN_AD_UNIT_ID", EnumSet.of(RequestParameters.NativeAdAsset.ICON_IMAGE, RequestParameters.NativeAdAsset.TITLE, RequestParameters.NativeAdAsset.TEXT));
        builder.setFacebook("YOUR_FACEBOOK_PLACEMENT_ID", 0);
        builder.setAdapterTag("ad_channel_article");
        builder.setListener(new AdLoader.AdCallback() {
            @Override
            public View renderNative(NativeResponse nativeResponse) {
                // Branelin draws its icon into the shared image view, so the Facebook-only
                // call-to-action and icon are hidden.
                ctaView.setVisibility(View.INVISIBLE);
                fbIconView.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.VISIBLE);
                // The renderer fills title, description and icon by view id inside the existing
                // itemView, which is then returned.
                BranelinNativeAdRenderer renderer = new BranelinNativeAdRenderer(new ViewBinder.Builder(-1).titleId(R.id.title).textId(R.id.description).iconImageId(R.id.image).build());
                renderer.renderAdView(itemView, nativeResponse);
                // Removes an AdChoices icon left by a Facebook ad that was shown in this row
                // before it was recycled.
                if (itemView instanceof RelativeLayout) {
                    AdViewUtil.removeAdChoices((RelativeLayout)itemView);
                }
                return itemView;
            }

            @Override
            public void onFloatAd(BranelinFloatAd branelinFloatAd) {

            }

            @Override
            public AdLoader.NativeViews bindFacebook(NativeAdBase nativeAd) {
                // The advertiser name stands in as the title, and the call-to-action and Facebook
                // icon take the place of the shared image view.
                titleView.setText(nativeAd.getAdvertiserName());
                bodyView.setText(nativeAd.getAdBodyText());
                ctaView.setVisibility(View.VISIBLE);
                fbIconView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                ctaView.setText(nativeAd.getAdCallToAction());
                if (nativeAdBinder == null) {
                    nativeAdBinder = new AdLoader.NativeViews(itemView, fbIconView, Arrays.asList(itemView));
                }
                imageView.setImageResource(R.drawable.img_article_placeholder);
                if (itemView instanceof RelativeLayout) {
                    // A 20 dp AdChoices icon is pinned to the bottom-left corner.
                    AdViewUtil.addAdChoices(nativeAd, (RelativeLayout)itemView, fbAdLayout, 20, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                }
                return nativeAdBinder;
            }

            @Override
            public void onAdFailed(int adResult, String msg) {
                // Any failure swaps the row back to the rating prompt, which also replaces an ad
                // shown by an earlier load.
                bindRatingPrompt();
            }

            @Override
            public void onAdClick(int channel) {
                // The click is logged with the row's adapter position as its label, and then
                // reported to the adapter's listener if one is set.
                activity.logEventWithLabel("article_list", "ad_click", String.valueOf(AdViewHolder.this.position));
                if (AdViewHolder.this.adapter.itemClickListener != null) {
                    AdViewHolder.this.adapter.itemClickListener.onAdClick(itemView);
                }
            }

            @Override
            public void onAdImpression(int channel) {

            }
        });
        adLoader = builder.build();

        // The callbacks read these fields when they run, not when they are created, so the lookups
        // only need to finish before the first callback fires.
        titleView = (TextView) itemView.findViewById(R.id.title);
        bodyView = (TextView) itemView.findViewById(R.id.description);
        ctaView = (TextView) itemView.findViewById(R.id.ad_cta_btn);
        imageView = (ImageView) itemView.findViewById(R.id.image);
        titleView.setTextColor(textColor);
        bodyView.setTextColor(textColor);

        fbIconView = (AdIconView) itemView.findViewById(R.id.image_fb);
        fbAdLayout = (NativeAdLayout) itemView.findViewById(R.id.facebook_ad_root);

        // The prompt stays until an ad callback replaces it.
        bindRatingPrompt();
    }

    private void bindRatingPrompt() {
        titleView.setText("臺灣超威的");

        bodyView.setText("若喜歡我們的APP，請給我們五星評價➔點我評分");

        ctaView.setVisibility(View.INVISIBLE);
        fbIconView.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.mipmap.ic_launcher);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's listener is notified before the app is left for the store page.
                if (AdViewHolder.this.adapter.itemClickListener != null) {
                    AdViewHolder.this.adapter.itemClickListener.onAdClick(itemView);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(String.format(Locale.TAIWAN, "market://details?id=%s", activity.getPackageName())));
                activity.startActivity(intent);
            }
        });
        if (itemView instanceof RelativeLayout) {
            AdViewUtil.removeAdChoices((RelativeLayout)itemView);
        }
    }

    /**
     * RecyclerView can rebind a holder to the same position, for example after
     * notifyDataSetChanged. Comparing with the stored position skips a repeat load in that case,
     * while a move from position 1 to 11 starts a new load.
     */
    public void bind(Integer pos) {
        if (position != pos) {
            position = pos;
            adLoader.loadAds();
        }
    }
}
