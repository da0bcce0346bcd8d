/*
 * Shows one article. On each resume it fetches the article by the id carried in the launching
 * intent and fills the toolbar title, post time, body, optional link footer and header image. Only
 * after that does it fetch the article's channel. The channel response supplies the channel name,
 * a round author picture and the analytics tracking id, and only after it arrives does the ad
 * loader start. The loader then calls back into one of two binding paths that share a single ad
 * panel and switch which of its child views are visible, while a layout listener keeps that panel
 * sized to its width.
 */
package com.gallatec.taiwansuperweather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.branelin.mobileads.BranelinFloatAd;
import com.branelin.nativeads.BranelinNativeAdRenderer;
import com.branelin.nativeads.CreativeSpace;
import com.branelin.nativeads.NativeResponse;
import com.branelin.nativeads.ViewBinder;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gallatec.taiwansuperweather.adapter.AdLoader;
import com.gallatec.taiwansuperweather.adapter.AdViewUtil;
import com.gallatec.taiwansuperweather.app.AnalyticsTrackerHolder;
import com.gallatec.taiwansuperweather.app.ChannelArticle;
import com.gallatec.taiwansuperweather.app.FullscreenActivity;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import app.http.ApiRequest;
import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.ResponseCallback;
import app.images.BitmapLoader;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleActivity extends FullscreenActivity {

    /**
     * Shown in the toolbar, used as the label of ad-click events and passed to the zoom screen.
     * Starts as a placeholder set in onCreate and is replaced by an error text when a request
     * fails.
     */
    private String title;
    /**
     * Stays -1 until the article response supplies it; then it feeds loadChannel and the channel
     * button.
     */
    private int channelId;
    /**
     * These three are empty strings until the channel response fills them.
     */
    private String channelName;
    private String profilePicUrl;
    private String trackingId;
    /**
     * Created once, from the first channel tracking id received; while it is null,
     * logEventWithLabel sends nothing.
     */
    private Tracker tracker;

    /**
     * Views of the one ad panel, looked up once in onCreate and reused by both binding paths and
     * resetAdViews.
     */
    private NativeAdLayout adRoot;
    private RelativeLayout adPanel;
    private ImageView adImage;
    private ImageView adLogo;
    private TextView adTitle;
    private TextView adContent;
    private CreativeSpace creativeSpace;
    private MediaView adMediaView;
    private ImageView adCtaBkg;
    private TextView adCtaBtn;
    private ProgressBar adLoading;
    /**
     * Built at the end of onCreate, but ads are requested only from loadChannel's success handler.
     */
    private AdLoader adLoader;
    private View adSponsor;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow only finishes this screen, while the close button below also opens the main
        // screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit(false);
            }
        });
        toolbar.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit(true);
            }
        });

        adRoot = findViewById(R.id.facebook_ad_root);
        adPanel = findViewById(R.id.ad_panel);
        adImage = findViewById(R.id.ad_image);
        adLogo = findViewById(R.id.ad_logo);
        adTitle = findViewById(R.id.ad_title);
        adContent = findViewById(R.id.ad_content);
        adSponsor = findViewById(R.id.ad_sponsor);
        creativeSpace = findViewById(R.id.ad_creative_space);
        adMediaView = findViewById(R.id.ad_media_view);
        adCtaBkg = findViewById(R.id.ad_cta_bkg);
        adCtaBtn = findViewById(R.id.ad_cta_btn);
        adLoading = findViewById(R.id.ad_loading);
        final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
            // Starts at -1 so the first layout pass, whatever its width, always sizes the panel.
            private int lastWidth = -1;

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int width = right - left;
                // requestLayout below triggers another layout pass, and returning on an unchanged
                // width keeps that from repeating forever.
                if (width == lastWidth) return;
                lastWidth = width;
                // Keeps a 1200:630 aspect ratio with integer division, e.g. a width of 1080 gives
                // 1080*630/1200 = 567.
                final int adHeight = width * 630 / 1200;
                creativeSpace.getLayoutParams().width = width;
                creativeSpace.getLayoutParams().height = adHeight;
                adMediaView.getLayoutParams().width = width;
                adMediaView.getLayoutParams().height = adHeight;
                adCtaBkg.getLayoutParams().width = width;
                // The call-to-action background is half the media height, rounded down by the
                // shift: 283 for the 567 example.
                adCtaBkg.getLayoutParams().height = adHeight >> 1;
                // 69dp converted to pixels for the text rows under the media; at density 3 that is
                // 207px, so the root becomes 567 + 207 = 774px tall.
                final float textRowsHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 69, getResources().getDisplayMetrics());
                adRoot.getLayoutParams().height = (int)(adHeight + textRowsHeight);
                adRoot.requestLayout();
            }
        };
        adPanel.addOnLayoutChangeListener(layoutListener);

        // Placeholder title shown until the article response arrives.
        title = "連線中...";
        channelId = -1;
        channelName = profilePicUrl = trackingId = "";
        getSupportActionBar().setTitle(title);
        // The loader is only configured here; its request starts from loadChannel, after the
        // location has been set.
        final AdLoader.Builder adLoadBuilder = new AdLoader.Builder(this);
        adLoadBuilder.setApiKey("channel_ad_percent");
        adLoadBuilder.setNativeAd("YOUR_BRANELIN_PUBLISHER_ID", null);
        adLoadBuilder.setFacebook("YOUR_FACEBOOK_PLACEMENT_ID", 0);
        adLoadBuilder.setAdapterTag("ad_article");
        adLoadBuilder.setListener(new AdLoader.AdCallback() {

            @Override
            public void onFloatAd(BranelinFloatAd ad) {
            }

            @Override
            public void onAdFailed(int code, String message) {
                // A failed ad empties the panel's contents but leaves the visibility switches as
                // loadChannel set them.
                resetAdViews();
            }

            @Override
            public void onAdImpression(int code) {
            }

            @Override
            public void onAdClick(int code) {
                // Uses the current article title as the label; the click is dropped if the tracker
                // does not exist yet.
                logEventWithLabel("article_content", "ad_click", title);
            }

            @Override
            public AdLoader.NativeViews bindFacebook(NativeAdBase ad) {
                // The Facebook path shows the media view and call-to-action, and hides the
                // creative space. The Branelin path below does the reverse.
                creativeSpace.setVisibility(View.GONE);
                adMediaView.setVisibility(View.VISIBLE);
                adCtaBkg.setVisibility(View.VISIBLE);
                adCtaBtn.setVisibility(View.VISIBLE);
                adImage.setVisibility(View.INVISIBLE);
                adLoading.setVisibility(View.INVISIBLE);

                adTitle.setText(ad.getAdvertiserName());
                adContent.setText(ad.getAdBodyText());
                adCtaBtn.setText(ad.getAdCallToAction());
                final AdLoader.NativeViews nativeViews = new AdLoader.NativeViews(adPanel, adMediaView, adLogo, Arrays.asList(adPanel, adMediaView, adTitle, adContent, adLogo));
                AdViewUtil.addAdChoices(ad, adPanel, adRoot, 20, 7, R.id.ad_media_view, 6, R.id.ad_media_view);
                adSponsor.setVisibility(View.VISIBLE);
                return nativeViews;
            }

            @Override
            public View renderNative(NativeResponse ad) {
                creativeSpace.setVisibility(View.VISIBLE);
                adMediaView.setVisibility(View.INVISIBLE);
                adCtaBkg.setVisibility(View.INVISIBLE);
                adCtaBtn.setVisibility(View.INVISIBLE);
                adImage.setVisibility(View.INVISIBLE);
                adLoading.setVisibility(View.INVISIBLE);

                // The panel is reused across ads, so an AdChoices view added by an earlier
                // Facebook ad is removed first.
                AdViewUtil.removeAdChoices(adPanel);
                final BranelinNativeAdRenderer renderer = new BranelinNativeAdRenderer(new ViewBinder.Builder(-1).titleId(R.id.ad_title).textId(R.id.ad_content).iconImageId(R.id.ad_logo).creativeSpaceId(R.id.ad_creative_space).build());
                // Renders into the grandparent of the ad image, which must contain every view the
                // binder ids name.
                renderer.renderAdView((View) adImage.getParent().getParent(), ad);
                adSponsor.setVisibility(View.VISIBLE);
                // On this path the creative space, not the panel, is returned as the ad's view.
                return creativeSpace;
            }
        });
        adLoader = adLoadBuilder.build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader is always built in onCreate, so it is non-null here.
        adLoader.invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through exit(false), so it behaves like the up arrow,
        // animation included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with loadIndex in onResume; the shared bitmap loader's index is saved each time
        // this screen leaves the foreground.
        GlobalVariable.bitmapLoader.saveIndex();
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalVariable.bitmapLoader.loadIndex();
        // Runs on every resume, so returning to the screen refetches the article and channel and
        // requests ads again; a missing extra gives id 0.
        loadArticle(getIntent().getLongExtra("articleId", 0));
    }

    /**
     * Clears what either ad path put in the panel and hides the call-to-action and spinner, but
     * leaves the visibility of the creative space, media view and ad image unchanged.
     */
    private void resetAdViews() {
        adTitle.setText("");
        adContent.setText("");
        adLogo.setImageBitmap(null);
        adSponsor.setVisibility(View.INVISIBLE);
        adImage.setImageBitmap(null);
        adImage.setOnClickListener(null);
        creativeSpace.removeAllViews();
        adCtaBkg.setVisibility(View.INVISIBLE);
        adCtaBtn.setVisibility(View.INVISIBLE);
        adLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * Second request of the chain, called only from loadArticle's success handler with the channel
     * id it just parsed.
     */
    private void loadChannel(final int channelId) {
        ApiRequest.init(this, "https://api.forecast-app.example/");
        ApiRequest request = ApiRequest.get("channel");
        request.addParam("id", String.valueOf(channelId));
        request.send(new ResponseCallback() {
            @Override
            public void onSuccess(HttpRequest httpRequest, HttpResult httpResult) {
                // A response that is not a JSON object is ignored, leaving the channel fields
                // empty and no ads requested.
                if (!httpResult.isJsonObject()) return;
                final JSONObject root = httpResult.getJsonObject();
                try {
                    // Only the first element of data is used; an empty array throws JSONException
                    // and lands in the catch below.
                    final JSONObject entry = root.getJSONArray("data").getJSONObject(0);
                    channelName = entry.getString("name");
                    profilePicUrl = entry.getString("profile_pic");
                    trackingId = entry.getString("tracking_id");
                    ((TextView)findViewById(R.id.title)).setText(channelName);
                    final ImageView authorView = findViewById(R.id.author);
                    // A loaded bitmap is cropped to a circle; a null bitmap falls back to the
                    // default author image.
                    GlobalVariable.bitmapLoader.loadIntoView(authorView, profilePicUrl, new BitmapLoader.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            if (bitmap != null) {
                                final RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                circularBitmapDrawable.setCircular(true);
                                authorView.setImageDrawable(circularBitmapDrawable);
                            } else {
                                // fallback picture when the profile image could not be loaded
                                authorView.setImageResource(R.drawable.img_author_default);
                            }
                        }
                    });
                    // Only the first tracking id counts; later channel loads on resume keep the
                    // existing tracker.
                    if (tracker == null) tracker = AnalyticsTrackerHolder.getInstance(ArticleActivity.this).getTracker(trackingId);
                    // Clear any previous ad, hide both paths' views and show only the spinner
                    // until a loader callback picks a path.
                    resetAdViews();
                    creativeSpace.setVisibility(View.INVISIBLE);
                    adMediaView.setVisibility(View.INVISIBLE);
                    adCtaBkg.setVisibility(View.INVISIBLE);
                    adCtaBtn.setVisibility(View.INVISIBLE);
                    adImage.setVisibility(View.INVISIBLE);
                    adLoading.setVisibility(View.VISIBLE);

                    AdViewUtil.removeAdChoices(adPanel);
                    // The location is handed to the loader before the request starts.
                    adLoader.setLocation(GlobalVariable.currentLocationData.location);
                    adLoader.loadAds();
                } catch (JSONException exception) {
                    // A JSON error shows an error title, the exception text in the body and a
                    // dialog, and the ad request is never made.
                    logError("ArticleActivity.loadChannel", exception, false);
                    ArticleActivity.this.title = "資料錯誤";
                    getSupportActionBar().setTitle(ArticleActivity.this.title);
                    ((TextView)findViewById(R.id.content)).setText(exception.toString());
                    ApiRequest.showErrorDialog(ArticleActivity.this, exception, false);
                }
            }

            @Override
            public void onFailure(HttpRequest httpRequest, int code, String message, HttpResult httpResult) {
                // The failure message goes into the body, and the dialog receives both the request
                // and this callback.
                ArticleActivity.this.title = "連線錯誤";
                getSupportActionBar().setTitle(ArticleActivity.this.title);
                ((TextView)findViewById(R.id.content)).setText(message);
                ApiRequest.showNetworkErrorDialog(ArticleActivity.this, httpRequest, this, false);
            }
        });
    }

    /**
     * Only the article id is carried; onResume reads it back under the same key.
     */
    public static Intent createIntent(final Context context, final ChannelArticle article) {
        final Intent intent = new Intent(context, ArticleActivity.class);
        intent.putExtra("articleId", article.articleId);
        return intent;
    }

    /**
     * With toMain, MainActivity is started and this screen finishes; otherwise it just finishes.
     * In both branches overridePendingTransition comes right after startActivity or finish, which
     * is when the platform applies it.
     */
    private void exit(boolean toMain){
        if(toMain){
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.exit_in, R.anim.exit_out);
            finish();
        }else{
            finish();
            overridePendingTransition(R.anim.exit_in, R.anim.exit_out);
        }
    }

    @Override
    public void logEventWithLabel(final String category, final String action, final String label){
        // Events logged before the channel response creates the tracker are dropped.
        if (tracker == null) return;
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * First request of the chain. Success fills the page and then calls loadChannel; failure or a
     * JSON error ends the chain, so no channel or ads load.
     */
    private void loadArticle(final long articleId) {
        ApiRequest.init(this, "https://api.forecast-app.example/");
        ApiRequest request = ApiRequest.get("article");
        request.addParam("id", String.valueOf(articleId));
        request.send(new ResponseCallback() {
            @Override
            public void onSuccess(HttpRequest httpRequest, HttpResult httpResult) {
                if (!httpResult.isJsonObject()) return;
                final JSONObject root = httpResult.getJsonObject();
                try {
                    // Both keys are required; if one is missing, an exception skips everything
                    // below, including the channel load.
                    title = root.getString("title");
                    channelId = root.getInt("channel_id");
                    getSupportActionBar().setTitle(title);
                    ((TextView)findViewById(R.id.post_time)).setText("發佈於 " + root.getString("datetime"));
                    ((TextView)findViewById(R.id.content)).setText(root.getString("content"));
                    // Opens the channel screen and finishes this one with the same exit animation.
                    findViewById(R.id.channel_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ChannelActivity.start(ArticleActivity.this, channelId);
                            overridePendingTransition(R.anim.exit_in, R.anim.exit_out);
                            finish();
                        }
                    });
                    final View footer = findViewById(R.id.footer);
                    // The footer appears only when link_title and link both exist and are
                    // non-empty. Otherwise it is hidden and its listener cleared, so a footer set
                    // on an earlier resume cannot keep an old link.
                    if (root.has("link_title") && root.has("link")) {
                        final String linkTitle = root.getString("link_title");
                        final String link = root.getString("link");
                        if (TextUtils.isEmpty(linkTitle) || TextUtils.isEmpty(link)) {
                            footer.setVisibility(View.GONE);
                            footer.setOnClickListener(null);
                        } else {
                            footer.setVisibility(View.VISIBLE);
                            ((TextView)footer.findViewById(R.id.link_title)).setText(linkTitle);
                            ((TextView)footer.findViewById(R.id.link_url)).setText(link);
                            footer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // The link string is parsed and opened exactly as the server
                                    // sent it.
                                    intent.setData(Uri.parse(link));
                                    ArticleActivity.this.startActivity(intent);
                                }
                            });
                        }
                    } else {
                        footer.setVisibility(View.GONE);
                        footer.setOnClickListener(null);
                    }

                    // "image" is required; a missing key throws before the image and channel are
                    // handled.
                    final String imageUrl = root.getString("image");
                    final ImageView imageView = findViewById(R.id.image);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // title is read when the click happens, so the zoom screen gets the
                            // title current at that moment.
                            ArticleActivity.this.startActivity(PinchZoomActivity.createIntent(ArticleActivity.this, title, imageUrl));
                        }
                    });
                    GlobalVariable.bitmapLoader.loadIntoViewWithPrefix(imageView, imageUrl, "article", new BitmapLoader.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            // A null bitmap leaves whatever the view already shows.
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                    // Comes last, so any JSON error above prevents the channel and ad loads.
                    loadChannel(channelId);
                } catch (JSONException exception) {
                    logError("ArticleActivity.loadData", exception, false);
                    ArticleActivity.this.title = "資料錯誤";
                    getSupportActionBar().setTitle(ArticleActivity.this.title);
                    ((TextView)findViewById(R.id.content)).setText(exception.toString());
                    ApiRequest.showErrorDialog(ArticleActivity.this, exception, false);
                }
            }

            @Override
            public void onFailure(HttpRequest httpRequest, int code, String message, HttpResult httpResult) {
                // Same handling as the channel request's failure: error title, message in the
                // body, and a dialog given the request and this callback.
                ArticleActivity.this.title = "連線錯誤";
                getSupportActionBar().setTitle(ArticleActivity.this.title);
                ((TextView)findViewById(R.id.content)).setText(message);
                ApiRequest.showNetworkErrorDialog(ArticleActivity.this, httpRequest, this, false);
            }
        });
    }
}
