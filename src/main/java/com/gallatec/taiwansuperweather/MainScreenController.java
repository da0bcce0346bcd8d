/*
 * Runs the main weather screen. It looks up its views once, wires the page, detail-scroll and tap
 * gestures, and binds weather, photos, reminder popups and ads into those views. loadCity starts
 * each update. For the current location, requestLocationName first resolves a county and township;
 * requestDailyWeather then sends the request with a DailyWeatherCallback holding this controller,
 * and bindWeather fills the screen from a weather holder. refreshCityWeather updates the saved
 * township list alongside. loadCityPhoto passes photos to applyBackground, which also builds a
 * blurred copy. Selection, townships, bitmaps and location state live in GlobalVariable. The
 * refreshing and refreshPending flags tie startPullRefresh to endRefresh and stopRefreshing.
 */
package com.gallatec.taiwansuperweather;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.core.content.ContextCompat;

import com.branelin.mobileads.BranelinErrorCode;
import com.branelin.mobileads.BranelinFloatAd;
import com.branelin.nativeads.BranelinNative;
import com.branelin.nativeads.BranelinNativeAdRenderer;
import com.branelin.nativeads.CreativeSpace;
import com.branelin.nativeads.NativeErrorCode;
import com.branelin.nativeads.NativeResponse;
import com.branelin.nativeads.RequestParameters;
import com.branelin.nativeads.ViewBinder;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.gallatec.taiwansuperweather.adapter.AdLoader;
import com.gallatec.taiwansuperweather.adapter.AdViewUtil;
import com.gallatec.taiwansuperweather.app.Alert;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.LocalLocationService;
import com.gallatec.taiwansuperweather.app.Photo;
import com.gallatec.taiwansuperweather.app.RainfallProb;
import com.gallatec.taiwansuperweather.app.TownshipWithWeather;
import com.gallatec.taiwansuperweather.app.Weather;
import com.gallatec.taiwansuperweather.app.WeatherData;
import com.gallatec.taiwansuperweather.app.WeatherHolder;
import com.gallatec.taiwansuperweather.flipper.DateTimeFlipper;
import com.gallatec.taiwansuperweather.flipper.ViewPairFlipper;
import com.gallatec.taiwansuperweather.widget.FlingTouchListener;
import com.gallatec.taiwansuperweather.widget.MyHorizontalScrollView;
import com.gallatec.taiwansuperweather.widget.MyRelativeLayout;
import com.gallatec.taiwansuperweather.widget.MyScrollView;
import com.gallatec.taiwansuperweather.widget.ReorderListView;
import com.gallatec.taiwansuperweather.widget.RobotoTextView;
import com.gallatec.taiwansuperweather.widget.ScrollListener;
import com.gallatec.taiwansuperweather.widget.TempLineChart;

import app.images.BitmapLoader;
import app.images.BitmapScaler;
import app.http.ApiRequest;
import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.ResponseCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MainScreenController {
    /**
     * Shared formatters with a fixed Taiwan locale: weekdayFormat turns each parsed weekly
     * forecast date into a short weekday name, and timeFormat turns parsed sunrise and sunset
     * times into 24-hour HH:mm text.
     */
    private final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE", Locale.TAIWAN);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.TAIWAN);
    /**
     * Overlay shown while the top panels are collapsed or a reminder popup is open; a touch-down
     * on it hides it again and calls animatePanels(false), which does nothing if the panels are
     * not collapsed.
     */
    View maskView;
    /**
     * The three reminder popups are rebuilt by each non-temporary bindWeather whose weather has
     * the matching reminder flag, and set to null when the flag is off; the icon click listeners
     * read them at click time.
     */
    PopupWindow maskPopup;
    PopupWindow rainPopup;
    PopupWindow uvPopup;
    /**
     * Row for the current location in the city list; inflated with cityList only as a
     * layout-params parent, not attached by that call. loadCityPhoto and bindWeather write its
     * thumbnail and temperature directly.
     */
    View currentCityRow;
    /**
     * Package-visible flag set from outside this file's methods; while it is true endRefresh
     * leaves the header where it is, and the detail scroll listener stops moving the header panels
     * with the scroll.
     */
    boolean dragging = false;
    /**
     * True from startPullRefresh until endRefresh: a refresh has been started and not yet reported
     * finished. stopRefreshing keeps the header pulled down while it is true.
     */
    private boolean refreshing = false;
    /**
     * True from startPullRefresh until the loading bar is hidden, which can be up to one second
     * after endRefresh. Either flag being set makes startPullRefresh ignore a new pull.
     */
    private boolean refreshPending = false;
    /**
     * Number of reminder icons currently shown.<br/>
     */
    private int alertCount = 0;
    /**
     * Retry posted on rootView by loadCity while waiting for a first location fix; kept so a later
     * loadCity can remove it before posting another, leaving at most one queued.
     */
    private Runnable pendingLocationTask = null;
    float sixtyDp;
    /**
     * -1 means not yet computed; startPullRefresh, stopRefreshing and endRefresh each fill it
     * lazily with 20dp in pixels (60px at density 3). It is the header offset held while a refresh
     * is shown.
     */
    private float pullThreshold = -1;
    /**
     * Wall-clock millis when the current refresh began; endRefresh and stopRefreshing compare
     * against it to keep the loading bar up for at least 1000 ms.
     */
    private long refreshStartTime = 0;
    /**
     * Paint object used to measure text widths.<br/>
     * 用來量測文字寬度的畫筆物件<br/>
     */
    private Paint measurePaint = null;
    /**
     * Font sizes in pixels cached by updateTempTexts on its first call; -1 marks them unset. Each
     * minimum is 75% of the size read from the layout, so 120px may shrink to 90px.
     */
    private float minCurrentTempSize = -1;
    private float currentTempSize = -1;
    private float minLowTempSize = -1;
    private float lowTempSize = -1;
    private float minHighTempSize = -1;
    private float highTempSize = -1;
    /**
     * Murmur font sizes, filled on first use by whichever murmur layout method runs first: 18dp as
     * the starting size and 15dp as the floor.
     */
    private float minMurmurSize = -1;
    private float murmurSize = -1;
    /**
     * True while the top panels are moved out of view.<br/>
     */
    private boolean panelCollapsed = false;
    /**
     * 12dp gap between the low and high temperature texts, filled together with the sizes above;
     * updateTempTexts subtracts it before halving the width.
     */
    private float tempGapPx;
    /**
     * Float ad handed over by the header loader; setAdState destroys it for any state other than
     * 4. The detail scroll listener loads it when the bottom is reached and closes it on scrolling
     * away while floatAdShown.
     */
    private BranelinFloatAd floatAd = null;
    /**
     * Kept in step by the float ad listener's shown and dismissed callbacks.
     */
    private boolean floatAdShown = false;
    /**
     * 1dp in whole pixels; it is taken off the bottom panel height and used as slack when testing
     * for the bottom of the detail scroll.
     */
    private int dividerPx = 0;
    /**
     * Murmur text and link kept by bindWeather when the murmur is to be replaced by an ad; the
     * murmur loader's failure callback shows them as a normal murmur instead.
     */
    private String murmurTitle;
    private String murmurUrl;
    /**
     * Listener of the horizontal page scroll, created in setupTouchListeners; scrollToPage and the
     * favorite button call startScroll on it, so it must exist before either runs.
     */
    private FlingTouchListener touchListener;
    /**
     * Alternates the plain murmur container with the sponsor and call-to-action container; it is
     * started only while murmurShown and realtimeEnabled are both true.
     */
    private ViewPairFlipper murmurSwitcher;
    /**
     * adLoader fills the murmur line and headerAdLoader the ad panel inside the detail scroll;
     * both are built once at the end of the constructor.
     */
    AdLoader adLoader;
    AdLoader headerAdLoader;
    /**
     * Views handed back to the header loader for every Facebook native ad: the panel, its
     * MediaView, the logo view and the panel as the clickable view.
     */
    private AdLoader.NativeViews adViewHolder;
    MainActivity activity;
    private View rootView;
    private ImageView backgroundImage;
    private ImageView blurredBackgroundImage;
    MyHorizontalScrollView mainScroll;
    private MyRelativeLayout dashboard;
    private ImageView topFade;
    private ProgressBar loadingBar;
    View settingButton;
    private View favoriteButton;
    private ViewGroup topPanel;
    private ViewGroup remindPanel;
    private ImageView notifyIcon;
    private ImageView rainIcon;
    private ImageView airIcon;
    private ImageView uvIcon;
    private ImageView adIcon;
    private ImageView bottomFade;
    MyScrollView detailScroll;
    private NativeAdLayout murmurRoot;
    private RelativeLayout murmurContainer;
    private TextView murmurText;
    private AdIconView fbIcon;
    private RelativeLayout murmurContainer2;
    private TextView sponsorName;
    private TextView ctaButton;
    private TextView imageDesc;
    private TextView photographerText;
    private ViewGroup bottomPanel1;
    private ViewGroup bottomPanel2;
    View searchButton;
    public TextView editButton;
    ReorderListView cityList;
    private TextView locationText;
    public ImageView gpsIcon;
    public TextView timeText;
    public TextView time2Text;
    private ImageView currentWeatherIcon;
    private TextView currentWeatherText;
    private TextView feelTempText;
    private TextView currentTempText;
    private TextView lowTempText;
    private TextView highTempText;
    private TempLineChart tempChart;
    /**
     * Rows of the weekly forecast.<br/>
     * 一週預報的 View 陣列.<br/>
     */
    private View[] weekDayViews;
    private View uvView;
    private View humidityView;
    private View pm25View;
    private View airView;
    private View windView;
    private View rainView;
    private View sunView;
    /**
     * True once bindWeather has set a last-updated time; loadCity clears it, and
     * setRealtimeEnabled only touches the clock views while it is true.
     */
    private boolean hasWeather;
    private DateTimeFlipper timeSwitcher;
    /**
     * True while a Facebook murmur ad is bound; a plain murmur or a new weather bind clears it.
     */
    private boolean murmurShown;
    /**
     * Set only through setRealtimeEnabled: true while the page is at x 0 and the detail scroll at
     * its top, or while setHeaderOffset has moved the header to 0.
     */
    private boolean realtimeEnabled;
    private ViewGroup adPanel;
    private ProgressBar adLoadingBar;
    private View adSponsorView;

    MainScreenController(MainActivity activity) {
        this.activity = activity;
        // Rounded to the nearest pixel: at density 2.625, 1dp is 2.625 + 0.5 = 3.125, truncated to
        // 3.
        dividerPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity
                .getResources().getDisplayMetrics()) + 0.5f);
        rootView = activity.findViewById(R.id.root_panel);
        backgroundImage = (ImageView) rootView.findViewById(R.id.bkg1);
        blurredBackgroundImage = (ImageView) rootView.findViewById(R.id.bkg2);
        mainScroll = (MyHorizontalScrollView) rootView.findViewById(R.id.main_frame);
        dashboard = (MyRelativeLayout) mainScroll.findViewById(R.id.dashboard);
        topFade = (ImageView) dashboard.findViewById(R.id.top_fade);
        loadingBar = (ProgressBar) dashboard.findViewById(R.id.loading_progress);
        settingButton = dashboard.findViewById(R.id.setting);
        favoriteButton = dashboard.findViewById(R.id.favorite);
        topPanel = (ViewGroup) dashboard.findViewById(R.id.top_panel);
        remindPanel = (ViewGroup) dashboard.findViewById(R.id.remind_panel);
        notifyIcon = (ImageView) remindPanel.findViewById(R.id.remind_notify);
        rainIcon = (ImageView) remindPanel.findViewById(R.id.remind_rain);
        airIcon = (ImageView) remindPanel.findViewById(R.id.remind_air);
        uvIcon = (ImageView) remindPanel.findViewById(R.id.remind_uv);
        adIcon = (ImageView) remindPanel.findViewById(R.id.remind_ad);
        bottomFade = (ImageView) dashboard.findViewById(R.id.bottom_fade);
        detailScroll = (MyScrollView) dashboard.findViewById(R.id.detail);
        murmurRoot = (NativeAdLayout) dashboard.findViewById(R.id.murmur_root);
        murmurContainer = (RelativeLayout) murmurRoot.findViewById(R.id.murmur_container);
        murmurText = (TextView) murmurContainer.findViewById(R.id.murmur);
        fbIcon = (AdIconView) murmurContainer.findViewById(R.id.fb_icon);
        murmurContainer2 = (RelativeLayout) murmurRoot.findViewById(R.id.murmur_container2);
        sponsorName = (TextView) murmurContainer2.findViewById(R.id.murmur_sponsor_name);
        ctaButton = (TextView) murmurContainer2.findViewById(R.id.murmur_cta_btn);
        imageDesc = (TextView) dashboard.findViewById(R.id.image_desc);
        photographerText = (TextView) dashboard.findViewById(R.id.photographer);
        maskView = dashboard.findViewById(R.id.mask);
        bottomPanel1 = (ViewGroup) detailScroll.findViewById(R.id.bottom_panel_1);
        bottomPanel2 = (ViewGroup) detailScroll.findViewById(R.id.bottom_panel_2);
        searchButton = mainScroll.findViewById(R.id.search);
        editButton = (TextView) mainScroll.findViewById(R.id.edit);
        cityList = (ReorderListView) mainScroll.findViewById(R.id.list);
        currentCityRow = LayoutInflater.from(activity)
                .inflate(R.layout.item_location_current, cityList, false);
        locationText = (TextView) topPanel.findViewById(R.id.location);
        gpsIcon = (ImageView) topPanel.findViewById(R.id.gps);
        timeText = (TextView) topPanel.findViewById(R.id.time);
        time2Text = (TextView) topPanel.findViewById(R.id.time2);
        currentWeatherIcon = (ImageView) topPanel.findViewById(R.id.weather_current);
        currentWeatherText = (TextView) topPanel.findViewById(R.id.weather_current_text);
        feelTempText = (TextView) topPanel.findViewById(R.id.temp_feel);
        currentTempText = (TextView) topPanel.findViewById(R.id.temp_current);
        lowTempText = (TextView) topPanel.findViewById(R.id.temp_low);
        highTempText = (TextView) topPanel.findViewById(R.id.temp_high);
        tempChart = (TempLineChart) bottomPanel1.findViewById(R.id.weather_2days);
        // The second child of bottomPanel2 holds one row per weekday and the array follows the
        // layout; bindWeather writes indexes 0 to 6, so the layout must have at least seven rows.
        weekDayViews = new View[((ViewGroup) bottomPanel2.getChildAt(1)).getChildCount()];
        for (int i = 0; i < weekDayViews.length; i++) {
            weekDayViews[i] = ((ViewGroup) bottomPanel2.getChildAt(1)).getChildAt(i);
        }
        // The third child of bottomPanel2 holds the UV, humidity, PM2.5 and AQI cells and the
        // fourth the wind, rain and sun cells; children 1 to 3 are also resized in onSizeChanged.
        uvView = bottomPanel2.getChildAt(2).findViewById(R.id.uv);
        humidityView = bottomPanel2.getChildAt(2).findViewById(R.id.humidity);
        pm25View = bottomPanel2.getChildAt(2).findViewById(R.id.pm25);
        airView = bottomPanel2.getChildAt(2).findViewById(R.id.air);
        windView = bottomPanel2.getChildAt(3).findViewById(R.id.wind);
        rainView = bottomPanel2.getChildAt(3).findViewById(R.id.rain);
        sunView = bottomPanel2.getChildAt(3).findViewById(R.id.sun);
        final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        sixtyDp = dpToPx(60, displayMetrics);
        // Must run after all lookups above, because it wires listeners on those views and creates
        // touchListener; it also shows the default background.
        setupTouchListeners(activity);
        hasWeather = false;
        // Only the first clock text is visible until realtime mode starts the flipper.
        timeText.setVisibility(View.VISIBLE);
        time2Text.setVisibility(View.INVISIBLE);
        timeSwitcher = new DateTimeFlipper(timeText, time2Text);
        murmurShown = false;
        // The murmur starts as plain text; the sponsor half and the Facebook icon stay hidden
        // until bindFacebook fills them.
        murmurContainer.setVisibility(View.VISIBLE);
        murmurContainer2.setVisibility(View.INVISIBLE);
        fbIcon.setVisibility(View.INVISIBLE);
        murmurSwitcher = new ViewPairFlipper(murmurContainer, murmurContainer2);
        realtimeEnabled = false;
        // Murmur loader: asks for a text-only native ad so the result fits the one-line murmur.
        final AdLoader.Builder adBuilder = new AdLoader.Builder(activity);
        adBuilder.setApiKey("ad_percent");
        adBuilder.setNativeAd("BRANELIN_MURMUR_UNIT_ID",
                EnumSet.of(RequestParameters.NativeAdAsset.TEXT));
        adBuilder.setAdapterTag("ad_murmur");
        adBuilder.setListener(new AdLoader.AdCallback() {
            @Override
            public void onAdFailed(int error, String mobId) {
                setMurmurLink(murmurTitle, murmurUrl);
            }

            @Override
            public void onAdClick(int adType) {
                logEvent("murmur", "ad_click");
            }

            @Override
            public View renderNative(NativeResponse response) {
                // Binds only the text slot, so the ad is rendered straight into murmurText, which
                // is then returned as the ad view.
                ViewBinder viewBinder = new ViewBinder.Builder(-1)
                        .textId(murmurText.getId())
                        .build();
                BranelinNativeAdRenderer renderer = new BranelinNativeAdRenderer(viewBinder);
                renderer.renderAdView(murmurText, response);
                // Rendering leaves the ad text in murmurText; setMurmurText then reads it back and
                // rewrites it with the sponsor tag at a fitted size.
                setMurmurText("");
                return murmurText;
            }

            @Override
            public AdLoader.NativeViews bindFacebook(NativeAdBase nativeAd) {
                // The headline is set first because updateMurmurWithLayout reads murmurText back
                // to build the sponsored line.
                murmurText.setText(nativeAd.getAdHeadline());
                final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                final float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                        displayMetrics);
                final float thisAdTextWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        78, displayMetrics);
                // Space kept for the icon and AdChoices: 78dp plus a 2dp margin, so 80dp, or 240px
                // at density 3.
                final float totalAdWidth = thisAdTextWidth + margin;
                // This call also creates measurePaint through fitTextSize, which the
                // call-to-action measuring below relies on.
                updateMurmurWithLayout("", totalAdWidth);
                final float adImageSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                        activity.getResources().getDisplayMetrics());
                final RelativeLayout.LayoutParams adChoiceLayout =
                        (RelativeLayout.LayoutParams) AdViewUtil.addAdChoices(
                                nativeAd,
                                murmurContainer,
                                murmurRoot,
                                20f,
                                RelativeLayout.CENTER_VERTICAL,
                                -1, 0,
                                R.id.murmur).getLayoutParams();
                final RelativeLayout.LayoutParams margins =
                        (RelativeLayout.LayoutParams) murmurText.getLayoutParams();
                // Places AdChoices at the right end of the shifted text: the negative left margin
                // and the subtracted translation undo the text's offset, then one 20dp icon size
                // is added.
                adChoiceLayout.rightMargin = (int) (
                        -margins.leftMargin + margin - murmurText.getTranslationX()
                                + adImageSize);
                final RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams((int) adImageSize, (int) adImageSize);
                // Preserve previous Layout Constraints
                final int[] rules = adChoiceLayout.getRules();
                // getRules is indexed by verb, so copying index by index gives the icon the same
                // anchors the AdChoices view had.
                for (int i = 0, len = rules.length; i < len; i++) {
                    layoutParams.addRule(i, rules[i]);
                }
                // Same as the AdChoices margin but without the added icon size, so the Facebook
                // icon sits 20dp nearer the right edge than the AdChoices view.
                layoutParams.rightMargin = (int) (
                        -((RelativeLayout.LayoutParams) murmurText.getLayoutParams()).leftMargin
                                + margin - murmurText.getTranslationX());
                fbIcon.setLayoutParams(layoutParams);
                fbIcon.setVisibility(View.VISIBLE);
                murmurContainer2.setVisibility(View.VISIBLE);
                sponsorName.setTextSize(TypedValue.COMPLEX_UNIT_PX, murmurText.getTextSize());
                sponsorName.setText(nativeAd.getAdvertiserName());
                ctaButton.setText(nativeAd.getAdCallToAction());
                // Measures the call-to-action at the button's own text size, then adds 10dp of
                // padding.
                measurePaint.setTextSize(ctaButton.getTextSize());
                final float ctaTextWidth =
                        measurePaint.measureText(nativeAd.getAdCallToAction())
                                + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                displayMetrics);
                // Both sponsor texts shift right by half that width; 150px of text plus 30px of
                // padding at density 3 gives a 90px shift.
                final float centerCorrect = ctaTextWidth * 0.5f;
                sponsorName.setTranslationX(centerCorrect);
                ctaButton.setTranslationX(centerCorrect);
                // Marks the sponsor pair as live; the flipper starts now only if realtime mode is
                // already on, otherwise setRealtimeEnabled starts it later.
                murmurShown = true;
                if (realtimeEnabled) {
                    murmurSwitcher.start();
                }
                Log.e("AdDebug", "FbAdHolder");
                // The murmur root and the icon view are returned to the loader as the views of
                // this Facebook ad.
                return new AdLoader.NativeViews(murmurRoot, fbIcon, null);
            }

            @Override
            public void onFloatAd(BranelinFloatAd floatAd) {
            }

            @Override
            public void onAdImpression(int adType) {
            }
        });
        // Built once; bindWeather calls loadAds on it each time a murmur carries the ad prefix.
        adLoader = adBuilder.build();
        adPanel = (ViewGroup) detailScroll.findViewById(R.id.ad_panel);
        // Keeps the ad's child views from taking focus.
        adPanel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        final TextView adTitle = (TextView) adPanel.findViewById(R.id.ad_title);
        final TextView adContent = (TextView) adPanel.findViewById(R.id.ad_content);
        final ImageView adLogo = (ImageView) adPanel.findViewById(R.id.ad_logo);
        final ImageView adImage = (ImageView) adPanel.findViewById(R.id.ad_image);
        final CreativeSpace creativeSpace = (CreativeSpace) adPanel.findViewById(R.id.ad_creative_space);
        final MediaView mediaView = (MediaView) adPanel.findViewById(R.id.ad_media_view);
        // The panel's parent is cast to the Facebook NativeAdLayout, so the panel must stay a
        // direct child of it in the layout.
        final NativeAdLayout adLayout = (NativeAdLayout) adPanel.getParent();
        final ImageView ctaBackground = (ImageView) adPanel.findViewById(R.id.ad_cta_bkg);
        final TextView ctaButtonView = (TextView) adPanel.findViewById(R.id.ad_cta_btn);
        adLoadingBar = (ProgressBar) adPanel.findViewById(R.id.ad_loading);
        adSponsorView = adPanel.findViewById(R.id.ad_sponsor);
        adViewHolder = new AdLoader.NativeViews(adPanel, mediaView, adLogo, Arrays.asList((View) adPanel));
        adLogo.setImageDrawable(null);
        adImage.setImageDrawable(null);
        // Starts empty with the sponsor label hidden until the first ad callback picks a state.
        adSponsorView.setVisibility(View.INVISIBLE);
        // Header loader: it may return a Branelin native ad, a Facebook native ad or a float ad,
        // each reported to a different callback below.
        final AdLoader.Builder headerAdBuilder = new AdLoader.Builder(activity);
        headerAdBuilder.setApiKey("home_ad_percent");
        headerAdBuilder.setNativeAd("BRANELIN_HOME_UNIT_ID", null);
        headerAdBuilder.setFacebook("FACEBOOK_PLACEMENT_ID", 0);
        headerAdBuilder.setFloatAd("BRANELIN_HOME_SECONDARY_UNIT_ID");
        headerAdBuilder.setAdapterTag("ad_main");
        headerAdBuilder.setListener(new AdLoader.AdCallback() {
            // 0: failed, 2: Branelin native, 3: Facebook native, 4: float ad
            private void setAdState(int status) {
                adLogo.setImageDrawable(null);
                adImage.setImageDrawable(null);
                creativeSpace.removeAllViews();
                // Each state shows only its own content view: 0 or 1 the plain image, 2 the
                // creative space, 3 the MediaView and call-to-action, while 4 hides the whole ad
                // layout. The loading bar is hidden in every state.
                adImage.setVisibility(status == 0 || status == 1 ? View.VISIBLE : View.INVISIBLE);
                creativeSpace.setVisibility(status == 2 ? View.VISIBLE : View.INVISIBLE);
                adLayout.setVisibility(status == 4 ? View.INVISIBLE : View.VISIBLE);
                mediaView.setVisibility(status == 3 ? View.VISIBLE : View.INVISIBLE);
                ctaBackground.setVisibility(status == 3 ? View.VISIBLE : View.INVISIBLE);
                ctaButtonView.setVisibility(status == 3 ? View.VISIBLE : View.INVISIBLE);
                adLoadingBar.setVisibility(View.INVISIBLE);
                adSponsorView.setVisibility(status == 0 || status == 4 ? View.INVISIBLE : View.VISIBLE);
                // The Facebook MediaView is put into temporary detach while an Branelin native ad
                // is shown, and taken out for every other state. On API 24+ it is only finished if
                // it is currently detached.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (status == 2) {
                        mediaView.dispatchStartTemporaryDetach();
                    } else if (mediaView.isTemporarilyDetached()) {
                        mediaView.dispatchFinishTemporaryDetach();
                    }
                } else {
                    if (status == 2) {
                        mediaView.onStartTemporaryDetach();
                    } else {
                        mediaView.onFinishTemporaryDetach();
                    }
                }
                // Any state other than 4 means the float ad is no longer in use, so it is
                // destroyed and cleared; state 4 leaves the field to onFloatAd.
                if (status != 4 && floatAd != null) {
                    floatAd.destroy();
                    floatAd = null;
                }
            }

            @Override
            public void onAdFailed(int errorCode, String mobId) {
                // On failure the panel keeps its frame with a half-black placeholder and empty
                // texts, and any AdChoices left by an earlier Facebook ad is removed.
                setAdState(0);
                AdViewUtil.removeAdChoices((RelativeLayout) adPanel);
                adImage.setBackgroundColor(activity.getResources().getColor(R.color.black_50));
                adTitle.setText("");
                adContent.setText("");
            }

            @Override
            public void onAdClick(int adType) {
                logEvent("home_ad", "ad_click");
            }

            @Override
            public View renderNative(NativeResponse response) {
                // The state is switched before rendering, so the creative space is visible and the
                // Facebook MediaView detached while the Branelin renderer fills the panel.
                setAdState(2);
                AdViewUtil.removeAdChoices((RelativeLayout) adPanel);
                ViewBinder viewBinder = new ViewBinder.Builder(-1)
                        .titleId(R.id.ad_title)
                        .textId(R.id.ad_content)
                        .iconImageId(R.id.ad_logo)
                        .creativeSpaceId(R.id.ad_creative_space)
                        .build();
                BranelinNativeAdRenderer renderer = new BranelinNativeAdRenderer(viewBinder);
                renderer.renderAdView(adPanel, response);
                // Logo, title and content each count as clicks on the ad; bindFacebook later
                // clears their click listeners.
                response.registerViewForInteraction(adLogo);
                response.registerViewForInteraction(adTitle);
                response.registerViewForInteraction(adContent);
                // The creative space is returned as the rendered view.
                return creativeSpace;
            }

            @Override
            public void onFloatAd(BranelinFloatAd loadedFloatAd) {
                // A float ad hides the inline panel; the ad is only loaded once the detail scroll
                // reaches the bottom.
                setAdState(4);
                floatAd = loadedFloatAd;
                floatAdShown = false;
                AdViewUtil.removeAdChoices((RelativeLayout) adPanel);
                floatAd.setFloatAdListener(new BranelinFloatAd.FloatAdListener() {
                    @Override
                    public void onFloatAdLoaded(BranelinFloatAd ad) {

                    }

                    @Override
                    public void onFloatAdFailed(BranelinFloatAd ad, BranelinErrorCode errorCode) {

                    }

                    @Override
                    public void onFloatAdExpanded(BranelinFloatAd ad) {

                    }

                    @Override
                    public void onFloatAdCollapsed(BranelinFloatAd ad) {

                    }

                    @Override
                    public void onFloatAdClicked(BranelinFloatAd ad) {

                    }

                    @Override
                    public void onFloatAdDismissed(BranelinFloatAd ad) {
                        floatAdShown = false;
                    }

                    @Override
                    public void onFloatAdShown(BranelinFloatAd ad) {
                        floatAdShown = true;
                    }
                });
            }

            @Override
            public AdLoader.NativeViews bindFacebook(NativeAdBase nativeAd) {
                // A Facebook ad adds AdChoices at the right of the panel and reuses adViewHolder,
                // so the MediaView and logo are the same views every time.
                setAdState(3);
                AdViewUtil.addAdChoices(nativeAd,
                        (RelativeLayout) adPanel,
                        adLayout,
                        20f,
                        RelativeLayout.ALIGN_PARENT_RIGHT,
                        -1,
                        10,
                        -1
                );
                adTitle.setText(nativeAd.getAdvertiserName());
                adContent.setText(nativeAd.getAdBodyText());
                ctaButtonView.setText(nativeAd.getAdCallToAction());
                // Click listeners left by an earlier Branelin render are removed so they don't
                // fire on top of the Facebook ad's own click handling.
                adLogo.setOnClickListener(null);
                adTitle.setOnClickListener(null);
                adContent.setOnClickListener(null);
                return adViewHolder;
            }

            @Override
            public void onAdImpression(int error) {

            }
        });
        headerAdLoader = headerAdBuilder.build();
    }

    /**
     * Converts density-independent pixels to pixels for the given metrics; 60dp at density 3 is
     * 180px.
     */
    private static float dpToPx(float dp, DisplayMetrics displayMetrics) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Moves the top panels out of view and shows the photo credits, or moves them back.<br/>
     * 將上方面板移出畫面並顯示攝影資訊，或移回原位<br/>
     */
    private void animatePanels(boolean isCollapsed) {
        // adAlpha 0 and scale 1 are the starting values: collapsing keeps adAlpha 0 so the detail
        // scroll fades out, and expanding sets it to 1.
        float adAlpha = 0, scale = 1, offsetY = 0;
        if (isCollapsed) {
            // Each direction returns early when already in that state, so repeated taps or mask
            // touches don't restart the animations.
            if (panelCollapsed) {
                return;
            }
            panelCollapsed = true;
            // Moves the top views up by the header and murmur heights together; a 600px panel and
            // a 120px murmur give an offset of -720.
            offsetY = -(topPanel.getHeight() + murmurRoot.getHeight());
            photographerText.setVisibility(View.VISIBLE);
            photographerText.setAlpha(0);
            photographerText.animate().alpha(1).setDuration(300).start();
            imageDesc.setVisibility(View.VISIBLE);
            imageDesc.setAlpha(0);
            imageDesc.animate().alpha(1).setDuration(300).start();
            topFade.setVisibility(View.INVISIBLE);
            topFade.setAlpha(1f);
            topFade.animate().alpha(0).setDuration(300).start();
            // The bottom fade shrinks to 70% of its height while collapsed.
            scale = 0.7f;
        } else {
            if (!panelCollapsed) {
                return;
            }
            panelCollapsed = false;
            photographerText.setVisibility(View.INVISIBLE);
            photographerText.setAlpha(1);
            photographerText.animate().alpha(0).setDuration(300).start();
            imageDesc.setVisibility(View.INVISIBLE);
            imageDesc.setAlpha(1);
            imageDesc.animate().alpha(0).setDuration(300).start();
            topFade.setVisibility(View.VISIBLE);
            topFade.setAlpha(0f);
            topFade.animate().alpha(1).setDuration(300).start();
            offsetY = 0;
            adAlpha = 1;
        }
        // top
        topPanel.animate().translationY(offsetY).setDuration(300).start();
        settingButton.animate().translationY(offsetY).setDuration(300).start();
        favoriteButton.animate().translationY(offsetY).setDuration(300).start();
        murmurRoot.animate().translationY(offsetY).setDuration(300).start();
        remindPanel.animate().translationY(offsetY).setDuration(300).start();
        // bottom
        bottomFade.setPivotY(bottomFade.getHeight());
        bottomFade.animate().scaleY(scale).setDuration(300).start();
        detailScroll.animate().alpha(adAlpha).setDuration(300).start();
    }

    /**
     * Looks up the county and township of the current location.<br/>
     * 查詢目前位置所在的縣市與鄉鎮.<br/>
     */
    private void requestLocationName() {
        // Coordinates are rounded to three decimals before sending: a latitude of 23.45678 becomes
        // 23457, then 23.457.
        double latitudeE3 = Math.round(GlobalVariable.currentLocationData.location.getLatitude() * 1000.0);
        double longitudeE3 = Math.round(GlobalVariable.currentLocationData.location.getLongitude() * 1000.0);
        final String url = String.format(Locale.TAIWAN,
                "get_location_from_latlng?lat=%.3f&lng=%.3f&platform=Android", latitudeE3 / 1000.0,
                longitudeE3 / 1000.0);
        // Each timed event started here is ended in both the success and the failure callback.
        activity.startTimedEvent("net", "update_main", "get_location_from_latlng");
        ApiRequest.init(activity, "https://api.forecast-service.example/");
        final ApiRequest req = ApiRequest.get(url);
        req.send(new ResponseCallback() {
            @Override
            public void onSuccess(HttpRequest request, HttpResult result) {
                activity.endTimedEvent("net", "update_main", "get_location_from_latlng");
                // A reply that is not a JSON object ends the refresh with a busy message instead
                // of loading weather.
                if (!result.isJsonObject()) {
                    setMurmurWithClick("定位伺服器忙碌中，請稍候再嘗試", null);
                    endRefresh();
                    return;
                }
                final JSONObject json = result.getJsonObject();
                try {
                    final String city = json.getString("city");
                    final String area = json.getString("area");
                    // -1 keeps the result tied to the current location, as in loadCity; the
                    // resolved county and township become the request's place.
                    requestDailyWeather(-1, city, area, "", "");
                } catch (JSONException e) {
                    // A missing field shows the parser's message in the murmur and ends the
                    // refresh.
                    setMurmurWithClick(e.getMessage(), null);
                    endRefresh();
                }
            }

            @Override
            public void onFailure(HttpRequest request, int statusCode, String error,
                                  HttpResult result) {
                activity.endTimedEvent("net", "update_main", "get_location_from_latlng");
                setMurmurWithClick("定位伺服器忙碌中，請稍候再嘗試", null);
                endRefresh();
            }
        });
    }

    /**
     * Requests a native ad icon for the reminder row, asking only for the icon image and adding
     * the current location when one is known.
     */
    private void loadIconAd() {
        final BranelinNative iconAd = new BranelinNative(activity, "BRANELIN_ICON_UNIT_ID",
                "native", new BranelinNative.BranelinNativeNetworkListener() {
            private void hideAdIcon() {
                adIcon.setVisibility(View.GONE);
                adIcon.setOnClickListener(null);
            }

            @Override
            public void onNativeLoad(final NativeResponse nativeResponse) {
                // A null or destroyed response hides the icon and removes its click listener.
                if (nativeResponse == null || nativeResponse.isDestroyed()) {
                    hideAdIcon();
                } else {
                    // Counts toward alertCount; once that reaches 5 the ad icon fades with the
                    // detail scroll.
                    alertCount++;
                    nativeResponse.loadIconImage(adIcon);
                    nativeResponse.registerViewForInteraction(adIcon);
                    adIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNativeFail(final NativeErrorCode errorCode) {
                hideAdIcon();
            }

        });
        final EnumSet<RequestParameters.NativeAdAsset> set =
                EnumSet.of(RequestParameters.NativeAdAsset.ICON_IMAGE);
        final RequestParameters.Builder builder = new RequestParameters.Builder().desiredAssets(set);
        final Location location = GlobalVariable.currentLocationData.location;
        if (location != null) {
            builder.location(location);
        }
        iconAd.makeRequest(builder.build());
    }

    /**
     * Refreshes temperature and photo of every saved township.<br/>
     * 更新使用者所有地點的溫度與照片.<br/>
     */
    private void refreshCityWeather() {
        // With no saved townships the list is left untouched, not even redrawn.
        if (GlobalVariable.townships.size() == 0) {
            return;
        }
        // A refresh is due when there was none yet or the last one is at least 5 minutes old;
        // after 4 minutes it is due only if some photo is missing.
        final boolean needUpdate =
                GlobalVariable.lastUpdated == null || new Date().getTime() - GlobalVariable.lastUpdated.getTime() >= 5 * 60 * 1000;
        // The current location's photo is reloaded when either cached bitmap is gone, but only
        // while selectedIndex is not -1 and its weather is present.
        if ((GlobalVariable.currentLocationData.iconBitmap.get() == null ||
                GlobalVariable.currentLocationData.scaledIcon.get() == null)
                && GlobalVariable.selectedIndex != -1 && GlobalVariable.currentLocationData.weather != null) {
            loadCityPhoto(-1, false, false);
        }
        final JSONArray jsonArray = new JSONArray();
        final HashMap<String, Integer> cityMapping = new HashMap<String, Integer>();
        ArrayList<TownshipWithWeather> loadPhotoCities = new ArrayList<TownshipWithWeather>();
        int index = 0;
        for (final TownshipWithWeather town : GlobalVariable.townships) {
            // A town missing either bitmap is reloaded now if its photo is known, and in any case
            // forces the batch request, which carries fresh photo data.
            if (town.originalBitmap.get() == null || town.thumbnail.get() == null) {
                if (town.getPhoto() != null) {
                    loadCityPhoto(index, true, false);
                }
                loadPhotoCities.add(town);
            }
            // County and township concatenated form the key in both directions; if two towns share
            // a key, the map keeps the later index.
            final String key = town.county + town.township;
            jsonArray.put(key);
            cityMapping.put(key, index);
            index++;
        }
        // Update weather data
        if (needUpdate || loadPhotoCities.size() > 0) {
            activity.startTimedEvent("net", "update_list", "get_multicity_temperature");
            ApiRequest.init(activity, "https://api.forecast-service.example/");
            final ApiRequest req = ApiRequest.post("get_multicity_temperature");
            req.addParam("cities", jsonArray.toString());
            req.send(new ResponseCallback() {
                @Override
                public void onSuccess(HttpRequest request, HttpResult result) {
                    activity.endTimedEvent("net", "update_list", "get_multicity_temperature");
                    if (!result.isJsonArray()) {
                        return;
                    }
                    final JSONArray cities = result.getJsonArray();
                    try {
                        for (int i = 0; i < cities.length(); i++) {
                            final JSONObject city = cities.getJSONObject(i);
                            // An empty object is logged with the key requested at the same
                            // position and skipped.
                            if (city.length() == 0) {
                                activity.logError(
                                        "get_multicity_temperature, city=" + jsonArray.get(i).toString() +
                                                ", att=" + cities.toString(),
                                        new JSONException("empty result"),
                                        false);
                                continue;
                            }
                            final String key = city.getString("city") + city.getString("area");
                            final Integer idx = cityMapping.get(key);
                            // The index must still be in range, since the list can shrink while
                            // the request runs.
                            if (idx == null || idx < 0 || idx >= GlobalVariable.townships.size()) {
                                continue;
                            }
                            final TownshipWithWeather town = GlobalVariable.townships.get(idx);
                            if (!key.equals(town.county + town.township)) {
                                continue; // The list changed while the request was running.
                            }
                            // The reply's temperature is stored in rank.
                            town.rank = city.getInt("temperature");
                            // The town and its weather each get their own Photo parsed from the
                            // same JSON object.
                            town.photo = new Photo(city.getJSONObject("photo"));

                            if (town.weather != null) {
                                town.weather.photo = new Photo(city.getJSONObject("photo"));
                            }

                            final Photo photo = town.getPhoto();
                            // When the cached icon belongs to another photo URL it is reset under
                            // the key "null" before loading, so the old picture is not kept for
                            // the new photo.
                            if (!town.bitmapKey.equals(photo.url)) {
                                town.setIcon(activity.getResources(), null, "null");
                            }
                            // Passing temporary false sends the load through loadIntoView with
                            // backgroundImage; with attemptAnimate false a null bitmap is ignored.
                            loadCityPhoto(idx, false, false);
                        }
                        // Only a fully parsed reply redraws the list and stamps lastUpdated; after
                        // a JSON error lastUpdated stays the same, so the next call requests
                        // again.
                        notifyListChanged();
                        GlobalVariable.lastUpdated = new Date();
                    } catch (JSONException e) {
                        activity.logError("get_multicity_temperature, cities=" + jsonArray.toString() +
                                ", result=" + result.getData(), e, false);
                    }
                }

                @Override
                public void onFailure(HttpRequest request, int statusCode, String content,
                                      HttpResult result) {
                    // A failed request leaves lastUpdated unchanged, so the next call requests
                    // again.
                    activity.endTimedEvent("net", "update_list", "get_multicity_temperature");
                }
            });
        } else {
            // Nothing needs fetching, but the list is still redrawn with the current data.
            notifyListChanged();
        }
    }

    /**
     * Smoothly scrolls the main frame to the given horizontal offset.<br/>
     */
    void scrollToPage(int page) {
        // startScroll gets the distance from the current offset: moving from 300 to page 0 passes
        // -300.
        final int curr = mainScroll.getScrollX();
        touchListener.startScroll(curr, 0, page - curr, 0);
    }

    void startPullRefresh(boolean jumpToTop) {
        // The detail panel is reset to its top first, so the pulled header lines up with it.
        detailScroll.setScrollY(0);
        if (pullThreshold == -1) {
            pullThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    activity.getResources().getDisplayMetrics());
        }
        // Either flag blocks a new pull. Both are set before loadCity, so the
        // startPullRefresh(true) that loadCity makes finds them set and only resets the scroll.
        if (!refreshing && !refreshPending) {
            refreshing = true;
            refreshPending = true;
            loadingBar.setVisibility(View.VISIBLE);
            if (jumpToTop) {
                // jumpToTop only pulls the header down by the threshold; the caller loads the data
                // itself.
                setHeaderOffset(pullThreshold, true);
            } else {
                // A pull by the user reloads the selected entry, -1 being the current location.
                loadCity(GlobalVariable.selectedIndex);
            }
            logEvent("action", "pull down refresh");
            // Stamped after loadCity returns, as the start of endRefresh's one-second minimum.
            refreshStartTime = System.currentTimeMillis();
        }
    }

    private void setupTouchListeners(final Activity activity) {
        // Before Lollipop the loading spinner is tinted white with a colour filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            loadingBar.getIndeterminateDrawable().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
        }
        topPanel.setClickable(true);
        // The top panel is made clickable so the swipe listener receives the whole gesture.
        topPanel.setOnTouchListener(new SwipeTouchListener(this, activity));
        // Built-in fling is turned off so the release handler below alone decides where the page
        // settles.
        mainScroll.setFlingEnabled(false);
        final HorizontalScrollView horizontalScroll = mainScroll;
        horizontalScroll.setOnTouchListener(touchListener = new FlingTouchListener(activity, horizontalScroll) {
            // A release only counts as a fling above twice the listener's minimum fling velocity.
            int flingThreshold = this.minFlingVelocity * 2;

            @Override
            public void onRelease(View view, int scrollX, int scrollY, float velocityX, float velocityY) {
                // Snaps to one of two offsets, 0 or the city list width. A leftward fling
                // (negative velocity) goes to the width, a rightward one back to 0, and a slow
                // release to the nearer one: with a 900px list, releasing at 500 settles at 900.
                final int width = cityList.getWidth();
                final int threshold = flingThreshold;
                if (velocityX < -threshold) {
                    startScroll(scrollX, 0, width - scrollX, 0);
                } else if (velocityX > threshold) {
                    startScroll(scrollX, 0, -scrollX, 0);
                } else if (scrollX >= width >> 1) {
                    startScroll(scrollX, 0, width - scrollX, 0);
                } else {
                    startScroll(scrollX, 0, -scrollX, 0);
                }
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Parents may intercept again on every event before the fling listener runs; a tap
                // is turned into performClick and consumed.
                mainScroll.requestDisallowInterceptTouchEvent(false);
                final boolean handled = super.onTouch(view, event);
                if (isTap()) {
                    view.performClick();
                    return true;
                }
                return handled;
            }
        });
        // On every size change the dashboard is made exactly one frame wide, and both bottom
        // panels fill the height left under the top panel and a 1dp divider.
        mainScroll.setOnSizeChangedListener(new ScrollListener() {
            @Override
            public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                final ViewGroup.LayoutParams dashboardParams = dashboard.getLayoutParams();
                dashboardParams.width = width;
                dashboard.setLayoutParams(dashboardParams);
                // For example, a 2000px frame with a 600px top panel and a 3px divider leaves
                // 1397px.
                final int panelHeight = height - topPanel.getMeasuredHeight() - dividerPx;
                final ViewGroup.LayoutParams panel1Params = bottomPanel1.getLayoutParams();
                panel1Params.height = panelHeight;
                bottomPanel1.setLayoutParams(panel1Params);
                final ViewGroup.LayoutParams panel2Params = bottomPanel2.getLayoutParams();
                panel2Params.height = panelHeight;
                bottomPanel2.setLayoutParams(panel2Params);
                final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                final float available = panelHeight;
                // Fit the three rows of the detail panel into the available height.
                if (available <= dpToPx(300, displayMetrics)) {
                    // Up to 300dp the three rows stay at a fixed 98dp with 2dp margins.
                    final float margin = dpToPx(2, displayMetrics);
                    final float rowHeight = dpToPx(98, displayMetrics);
                    for (int i = 1; i < 4; i++) {
                        final LinearLayout.LayoutParams rowParams =
                                (LinearLayout.LayoutParams) bottomPanel2.getChildAt(i).getLayoutParams();
                        rowParams.height = (int) rowHeight;
                        rowParams.bottomMargin = (int) margin;
                        bottomPanel2.getChildAt(i).setLayoutParams(rowParams);
                    }
                } else if (available <= dpToPx(312, displayMetrics)) {
                    final float margin = dpToPx(2, displayMetrics);
                    // Between 300 and 312dp the rows share the height minus three 2dp margins:
                    // 306dp gives 100dp rows.
                    final float rowHeight = (available - dpToPx(6, displayMetrics)) / 3;
                    for (int i = 1; i < 4; i++) {
                        final LinearLayout.LayoutParams rowParams =
                                (LinearLayout.LayoutParams) bottomPanel2.getChildAt(i).getLayoutParams();
                        rowParams.height = (int) rowHeight;
                        rowParams.bottomMargin = (int) margin;
                        bottomPanel2.getChildAt(i).setLayoutParams(rowParams);
                    }
                } else if (available < dpToPx(372, displayMetrics)) {
                    // Between 312 and 372dp each row and each margin gain a sixth of the excess:
                    // 342dp gives 5dp extra, 107dp rows and 7dp margins, since 3 × (107 + 7) =
                    // 342. From 372dp up the rows keep their current params.
                    final float extra = (available - dpToPx(312, displayMetrics)) / 6;
                    final float margin = dpToPx(2, displayMetrics) + extra;
                    final float rowHeight = dpToPx(102, displayMetrics) + extra;
                    for (int i = 1; i < 4; i++) {
                        final LinearLayout.LayoutParams rowParams =
                                (LinearLayout.LayoutParams) bottomPanel2.getChildAt(i).getLayoutParams();
                        rowParams.height = (int) rowHeight;
                        rowParams.bottomMargin = (int) margin;
                        bottomPanel2.getChildAt(i).setLayoutParams(rowParams);
                    }
                }
            }
        });
        ((View) tempChart.getParent()).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                final int action = event.getActionMasked();
                // While the page is at x 0, the page scroll may not steal a gesture on the chart
                // until it ends, so the chart can be dragged; at any other offset nothing is
                // blocked.
                if (mainScroll.getScrollX() == 0) {
                    if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                        mainScroll.requestDisallowInterceptTouchEvent(true);
                    } else {
                        mainScroll.requestDisallowInterceptTouchEvent(false);
                    }
                } else {
                    mainScroll.requestDisallowInterceptTouchEvent(false);
                }
                if (action == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                // Returning false lets the chart itself still receive the events.
                return false;
            }
        });
        // Same approach vertically: no built-in fling, and a release snaps either to the top or to
        // one view height down.
        detailScroll.setFlingEnabled(false);
        final ScrollView verticalScroll = detailScroll;
        verticalScroll.setOnTouchListener(new FlingTouchListener(activity, verticalScroll) {
            int flingThreshold = this.minFlingVelocity * 2;

            @Override
            public void onRelease(View view, int scrollX, int scrollY, float velocityX, float velocityY) {
                // Negative velocity (an upward fling) snaps down to one view height, positive
                // velocity back to 0, otherwise the nearer one: with an 1800px view, a slow
                // release at 1000 passes 900 and settles at 1800.
                final int threshold = flingThreshold;
                if (velocityY < -threshold) {
                    startScroll(0, scrollY, 0, view.getHeight() - scrollY);
                } else if (velocityY > threshold) {
                    startScroll(0, scrollY, 0, -scrollY);
                } else if (scrollY >= view.getHeight() >> 1) {
                    startScroll(0, scrollY, 0, view.getHeight() - scrollY);
                } else {
                    startScroll(0, scrollY, 0, -scrollY);
                }
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Both scroll parents may intercept again before each event is handled; a tap
                // becomes a click.
                mainScroll.requestDisallowInterceptTouchEvent(false);
                detailScroll.requestDisallowInterceptTouchEvent(false);
                final boolean handled = super.onTouch(view, event);
                if (isTap()) {
                    view.performClick();
                    return true;
                }
                return handled;
            }
        });
        // Runs on scroll changes in the view tree. It syncs the ad panel, realtime mode, header
        // position and fades with the scroll, and fires the bottom-reached animations once per
        // arrival.
        detailScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            private boolean bottomReached = false;
            private Rect visibleRect = new Rect();

            @Override
            public void onScrollChanged() {
                // The ad panel is made invisible whenever none of it is on screen.
                final boolean adVisible = adPanel.getLocalVisibleRect(visibleRect);
                // Boxed start value for the counter animators.
                final Integer zero = 0;
                adPanel.setVisibility(adVisible ? View.VISIBLE : View.INVISIBLE);
                // Realtime mode is on only with the page at x 0 and the detail scroll at its top.
                setRealtimeEnabled(mainScroll.getScrollX() == 0 && detailScroll.getScrollY() == 0);
                // The bottom counts as reached within 1dp of one full view height down.
                if (mainScroll.getScrollX() == 0
                        && detailScroll.getScrollY() >= detailScroll.getHeight() - dividerPx) {
                    // bottomReached makes the animations play once per arrival; any other scroll
                    // position clears it.
                    if (bottomReached) {
                        return;
                    }
                    bottomReached = true;
                    logEvent("action", "scroll-down");
                    // These icons are cast to AnimationDrawable and restarted from their first
                    // frame on each arrival.
                    restartAnimation((AnimationDrawable) ((ImageView) uvView.findViewById(R.id.icon))
                            .getDrawable());
                    restartAnimation((AnimationDrawable) ((ImageView) humidityView.findViewById(R.id.icon))
                            .getDrawable());
                    restartAnimation((AnimationDrawable) ((ImageView) pm25View.findViewById(R.id.icon))
                            .getDrawable());
                    restartAnimation((AnimationDrawable) ((ImageView) rainView.findViewById(R.id.icon))
                            .getDrawable());
                    restartAnimation((AnimationDrawable) ((ImageView) sunView.findViewById(R.id.icon1))
                            .getDrawable());
                    restartAnimation((AnimationDrawable) ((ImageView) sunView.findViewById(R.id.icon2))
                            .getDrawable());
                    final TextView aqiText = (TextView) airView.findViewById(R.id.icon);
                    // Tags set by bindWeather hold the targets; only an Integer tag is animated,
                    // counting up from 0 over one second.
                    if (aqiText.getTag() != null && aqiText.getTag() instanceof Integer) {
                        final ValueAnimator animator = new ValueAnimator();
                        animator.setObjectValues(zero, aqiText.getTag());
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                aqiText.setText(String.valueOf(animation.getAnimatedValue()));
                            }
                        });
                        animator.setEvaluator(new TypeEvaluator<Integer>() {
                            @Override
                            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                                // Linear step rounded to an int: at fraction 0.5 from 0 to 73 the
                                // value is 36.5, shown as 37.
                                return Math.round(startValue + (endValue - startValue) * fraction);
                            }
                        });
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.setDuration(1000).start();
                    }
                    final ImageView windIcon = (ImageView) windView.findViewById(R.id.icon);
                    if (windIcon.getTag() != null && windIcon.getTag() instanceof Integer) {
                        // Any running rotation is cancelled and the icon reset to 0 before it
                        // turns to the tagged angle, so each arrival replays the same sweep.
                        windIcon.animate().cancel();
                        windIcon.setRotation(0);
                        windIcon.animate().rotation((Integer) windIcon.getTag())
                                .setInterpolator(new DecelerateInterpolator()).setDuration(1000).start();
                    }
                    final TextView windValue = (TextView) windView.findViewById(R.id.value);
                    if (windValue.getTag() != null && windValue.getTag() instanceof Integer) {
                        final ValueAnimator animator = new ValueAnimator();
                        animator.setObjectValues(zero, windValue.getTag());
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                windValue.setText(String.valueOf(animation.getAnimatedValue()));
                            }
                        });
                        animator.setEvaluator(new TypeEvaluator<Integer>() {
                            @Override
                            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                                return Math.round(startValue + (endValue - startValue) * fraction);
                            }
                        });
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.setDuration(1000).start();
                    }
                    // The float ad is only loaded when the user reaches the bottom.
                    if (floatAd != null) {
                        floatAd.loadAd();
                    }
                } else {
                    bottomReached = false;
                    // The blur follows scroll depth: at 540 of an 1800px height the ratio is 0.3,
                    // so the blurred photo shows at 0.3 alpha and the bottom fade at 0.7.
                    final float ratio = detailScroll.getScrollY() * 1.0f / detailScroll.getHeight();
                    blurredBackgroundImage.setAlpha(ratio);
                    final float inverse = 1.0f - ratio;
                    bottomFade.setAlpha(inverse);
                    // The header follows the scroll only when no drag or pending refresh is moving
                    // it.
                    if (!dragging && !refreshPending) {
                        settingButton.setTranslationY(-detailScroll.getScrollY());
                        favoriteButton.setTranslationY(-detailScroll.getScrollY());
                        topFade.setTranslationY(-detailScroll.getScrollY());
                        topPanel.setTranslationY(-detailScroll.getScrollY());
                        remindPanel.setTranslationY(-detailScroll.getScrollY());
                        murmurRoot.setTranslationY(-detailScroll.getScrollY());
                    }
                    // With five or more reminder icons, the ad icon fades in step with the bottom
                    // fade.
                    if (alertCount >= 5) {
                        adIcon.setAlpha(inverse);
                    }
                    // Forces a redraw of the detail scroll on each change.
                    detailScroll.invalidate();
                    // A shown float ad is closed as soon as the user scrolls away from the bottom.
                    if (floatAd != null && floatAdShown) {
                        floatAd.closeAd();
                    }
                }
            }
        });
        // A single tap on the chart panel collapses the header to reveal the photo and its
        // credits, raises the mask and blocks the page scroll; a touch on the mask reverses all
        // three.
        bottomPanel1.setClickable(true);
        bottomPanel1.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector tapDetector = new GestureDetector(activity,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent event) {
                            return true;
                        }
                    });

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (tapDetector.onTouchEvent(event)) {
                    view.performClick();
                    maskView.setVisibility(View.VISIBLE);
                    animatePanels(true);
                    mainScroll.requestDisallowInterceptTouchEvent(true);
                }
                // Returns false so the tap detector sees the whole gesture and child views still
                // get the events.
                return false;
            }
        });
        maskView.setClickable(true);
        maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the down event restores the panels; every event is consumed, so nothing
                // below the mask reacts.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    maskView.setVisibility(View.GONE);
                    animatePanels(false);
                    mainScroll.requestDisallowInterceptTouchEvent(false);
                    view.performClick();
                }
                return true;
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles pages: from 0 it scrolls one list width, from anywhere else it goes back
                // to 0.
                final int scrollX = mainScroll.getScrollX();
                if (scrollX == 0) {
                    touchListener.startScroll(0, 0, cityList.getWidth(), 0);
                } else {
                    touchListener.startScroll(scrollX, 0, -scrollX, 0);
                }
            }
        });
        // Shows the bundled default photo and its blurred copy before any weather loads.
        applyBackground(activity, null, null);
        // The channel button opens the channel list with custom enter and exit animations.
        activity.findViewById(R.id.channel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, ChannelListActivity.class));
                activity.overridePendingTransition(R.anim.enter_in, R.anim.enter_out);
            }
        });
    }

    /**
     * Redraws the township list.<br/>
     */
    private void notifyListChanged() {
        ((BaseAdapter) ((HeaderViewListAdapter) cityList.getAdapter()).getWrappedAdapter())
                .notifyDataSetChanged();
    }

    private void setMurmurLink(String text, final String url) {
        // A null or empty URL gives plain text with no click; otherwise a tap logs the URL and
        // opens it with ACTION_VIEW.
        if (url == null || url.isEmpty()) {
            setMurmurWithClick(text, null);
        } else {
            setMurmurWithClick(text, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logEvent("murmur click", url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Settles the header: keeps it pulled down while refreshing, otherwise moves it back,
     * showing the loading bar for at least one second after the refresh started.<br/>
     * 重新整理中保持下拉位置，否則移回原位；載入條至少顯示 1 秒.<br/>
     */
    final void stopRefreshing() {
        // Unlike endRefresh, this checks refreshing rather than dragging, and it does not clear
        // refreshing itself.
        detailScroll.setScrollY(0);
        if (pullThreshold == -1) {
            pullThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    activity.getResources().getDisplayMetrics());
        }
        // With no refresh running, a pending loading bar is hidden at once if a second has passed,
        // or else after the rest of that second; with none pending, the header simply returns to
        // 0.
        if (!refreshing) {
            if (refreshPending) {
                final long now = System.currentTimeMillis();
                if (now - refreshStartTime >= 1000) {
                    loadingBar.setVisibility(View.GONE);
                    setHeaderOffset(0, true);
                    refreshPending = false;
                } else {
                    setHeaderOffset(pullThreshold, true);
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingBar.setVisibility(View.GONE);
                            setHeaderOffset(0, true);
                            refreshPending = false;
                        }
                    }, refreshStartTime + 1000 - now);
                }
            } else {
                setHeaderOffset(0, true);
            }
        } else {
            // While refreshing, the header is held at the pull threshold.
            setHeaderOffset(pullThreshold, true);
        }
    }

    /**
     * Shows the photo of the selected location and resets the header panels.
     */
    void applyHeaderPhoto(boolean attemptAnimate, boolean force) {
        // Uses the cached bitmap when there is one; otherwise it starts a temporary load that
        // animates in.
        final Photo cachedPhoto = GlobalVariable.getPhoto(GlobalVariable.selectedIndex);
        final Bitmap cached = GlobalVariable.getBitmap(GlobalVariable.selectedIndex);
        if (cached != null) {
            applyBackground(activity, cached, cachedPhoto, false);
        } else {
            loadCityPhoto(GlobalVariable.selectedIndex, true, true);
        }
        // Credits, mask and collapsed state are reset whether or not a photo was cached.
        photographerText.setVisibility(View.INVISIBLE);
        imageDesc.setVisibility(View.INVISIBLE);
        maskView.setVisibility(View.GONE);
        mainScroll.requestDisallowInterceptTouchEvent(false);
        detailScroll.setScrollY(0);
        blurredBackgroundImage.setAlpha(0f);
        // When animated, the page scrolls to 0 and the photo fades in from transparent while the
        // header views slide back; otherwise everything is reset at once.
        if (attemptAnimate) {
            scrollToPage(0);
            backgroundImage.setAlpha(0f);
            backgroundImage.animate().alpha(1).setDuration(300).start();
            topPanel.animate().translationY(0).setDuration(300).start();
            settingButton.animate().translationY(0).setDuration(300).start();
            favoriteButton.animate().translationY(0).setDuration(300).start();
            murmurRoot.animate().translationY(0).setDuration(300).start();
            remindPanel.animate().translationY(0).setDuration(300).start();
            topFade.animate().translationY(0).setDuration(300).start();
            bottomFade.animate().scaleY(1).setDuration(300).start();
            detailScroll.animate().alpha(1).setDuration(300).start();
        } else {
            mainScroll.setScrollX(0);
            topPanel.setTranslationY(0);
            settingButton.setTranslationY(0);
            favoriteButton.setTranslationY(0);
            murmurRoot.setTranslationY(0);
            remindPanel.setTranslationY(0);
            topFade.setTranslationY(0);
            bottomFade.setScaleY(1);
            detailScroll.setAlpha(1);
        }
    }

    /**
     * Loads the weather of the township at the given index, or of the current location for -1.
     */
    public void loadCity(final int index) {
        // Marks the clock as stale and stops it before new data arrives, then starts a pull
        // refresh that only moves the header, unless one is already running.
        hasWeather = false;
        if (realtimeEnabled) {
            timeSwitcher.stop();
        }
        startPullRefresh(true);
        if (index == -1) {
            // Status 0 starts the location service; status 0 or 1 with no fix yet shows a waiting
            // message and retries every second.
            if (GlobalVariable.locationStatus == 0) {
                ContextCompat.startForegroundService(activity, new Intent(activity, LocalLocationService.class));
            }
            // Any earlier retry is removed first, so only one is queued.
            if (pendingLocationTask != null) {
                rootView.removeCallbacks(pendingLocationTask);
            }
            if ((GlobalVariable.locationStatus == 0 || GlobalVariable.locationStatus == 1)
                    && GlobalVariable.currentLocationData.location == null) {
                setMurmurWithClick("等待定位中...", null);
                rootView.postDelayed(pendingLocationTask = new Runnable() {
                    @Override
                    public void run() {
                        // The retry only runs if this entry is still selected.
                        if (index == GlobalVariable.selectedIndex) {
                            loadCity(index);
                        }
                    }
                }, 1000);
                // The township list is still refreshed while waiting.
                refreshCityWeather();
                return;
            }
            // Reached when a fix exists or the status is neither 0 nor 1.
            pendingLocationTask = null;
            // Data younger than 60 seconds is bound as final without any request; data updated 30
            // seconds ago counts.
            if (GlobalVariable.currentLocationData.weather != null
                    && GlobalVariable.currentLocationData.updateTime != null
                    && new Date().getTime() -
                    GlobalVariable.currentLocationData.updateTime.getTime() < 1000 * 60) {
                if (index == GlobalVariable.selectedIndex) {
                    bindWeather(index, GlobalVariable.currentLocationData, true, false);
                    loadCityPhoto(index, false, false);
                }
                endRefresh();
                return;
            }
            // Older data is shown at once as a temporary bind, which skips popups, ads and murmur
            // changes, while fresh data loads.
            if (GlobalVariable.currentLocationData.weather != null
                    && index == GlobalVariable.selectedIndex) {
                bindWeather(index, GlobalVariable.currentLocationData, false, true);
            }
            // The photo is loaded here as a temporary load.
            loadCityPhoto(index, true, false);
            // Status 2 or 4 shows a tappable message that opens the system location settings, then
            // ends the refresh.
            if (GlobalVariable.locationStatus == 2 || GlobalVariable.locationStatus == 4) {
                setMurmurWithClick("請開啟定位服務。點我設定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivity(new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                endRefresh();
                refreshCityWeather();
                return;
            }
            // Status 3 shows a fixed message with no click action.
            if (GlobalVariable.locationStatus == 3) {
                setMurmurWithClick("噢喔！此裝置不支援定位服務", null);
                endRefresh();
                refreshCityWeather();
                return;
            }
            // Any other status without a fix ends the refresh with an error message.
            if (GlobalVariable.currentLocationData.location == null) {
                setMurmurWithClick("無定位權限或其他錯誤", null);
                endRefresh();
                refreshCityWeather();
                return;
            }
            // Only with a fix does the flow go on to the place lookup, whose success path requests
            // the weather.
            requestLocationName();
        } else {
            // A saved township follows the same cache rules but requests its weather directly with
            // its county and township.
            final TownshipWithWeather town = GlobalVariable.townships.get(index);
            if (town.weather != null && town.updateTime != null
                    && new Date().getTime() - town.updateTime.getTime() < 1000 * 60) {
                if (index == GlobalVariable.selectedIndex) {
                    bindWeather(index, town, true, false);
                    loadCityPhoto(index, false, false);
                }
                endRefresh();
                return;
            }
            if (town.weather != null && index == GlobalVariable.selectedIndex) {
                bindWeather(index, town, false, true);
            }
            loadCityPhoto(index, true, false);
            requestDailyWeather(index, town.county, town.township, "", "");
        }
        // The list refresh runs after every path that did not return early.
        refreshCityWeather();
    }

    /**
     * Moves the header panels to the given offset; realtime views only run at offset 0.<br/>
     * 設定上方面板偏移位置，偏移為 0 時才啟用即時顯示.<br/>
     */
    void setHeaderOffset(float y, boolean attemptAnimate) {
        // Compares with the current translation only; calling again with the same offset does
        // nothing, which also leaves realtime mode and touch handling as they are.
        if (topPanel.getTranslationY() == y) {
            return;
        }
        // Only a resting header, at offset 0, allows the realtime flippers and touches on the
        // detail scroll.
        setRealtimeEnabled(y == 0);
        detailScroll.setTouchEnabled(y == 0);
        if (attemptAnimate) {
            topPanel.animate().translationY(y).setDuration(300).start();
            settingButton.animate().translationY(y).setDuration(300).start();
            favoriteButton.animate().translationY(y).setDuration(300).start();
            murmurRoot.animate().translationY(y).setDuration(300).start();
            remindPanel.animate().translationY(y).setDuration(300).start();
        } else {
            topPanel.setTranslationY(y);
            settingButton.setTranslationY(y);
            favoriteButton.setTranslationY(y);
            murmurRoot.setTranslationY(y);
            remindPanel.setTranslationY(y);
        }
        // The detail scroll is reset to its top after every move.
        detailScroll.setScrollY(0);
    }

    /**
     * Stops, then starts, so the animation replays from its first frame even if it is already
     * running.
     */
    private void restartAnimation(final AnimationDrawable drawable) {
        drawable.stop();
        drawable.start();
    }

    /**
     * The three-argument form fades the photo in by default.
     */
    private void applyBackground(Context context, Bitmap backgroundImg, Photo photo) {
        applyBackground(context, backgroundImg, photo, true);
    }

    private void applyBackground(Context context, Bitmap backgroundImg, Photo photo,
                                 boolean attemptAnimate) {
        // The tag on backgroundImage records what it shows, "bg_default" or the photo URL. Asking
        // for what is already shown returns without decoding or blurring again.
        if (photo == null) {
            if ("bg_default".equals(backgroundImage.getTag())) {
                return;
            }
            // A null photo always means the default image, whatever bitmap was passed.
            backgroundImg = null;
        } else if (photo.url.equals(backgroundImage.getTag())) {
            return;
        }
        // A null bitmap with a known photo also falls back to the default image and is tagged as
        // such.
        if (backgroundImg == null) {
            backgroundImg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.bg_default);
            backgroundImage.setTag("bg_default");
            photographerText.setText("Photo By Sample Studio");
            imageDesc.setText("");
        } else {
            backgroundImage.setTag(photo.url);
            final SpannableString spannable =
                    new SpannableString(String.format(Locale.TAIWAN, "Photo By %s", photo.photographer));
            // Colours only the photographer name: "Photo By " is 9 characters long, so the span
            // starts right after it.
            spannable.setSpan(new ForegroundColorSpan(0xffffff00), 9, spannable.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            photographerText.setText(spannable);
            imageDesc.setText(photo.description);
        }
        final Bitmap blurred;
        // The blur source is a quarter-size copy: a plain scale of the whole bitmap before the
        // view is laid out, otherwise a centre crop to a quarter of the view size, such as 270×480
        // for a 1080×1920 view.
        if (blurredBackgroundImage.getWidth() == 0 || blurredBackgroundImage.getHeight() == 0) {
            blurred =
                    Bitmap.createScaledBitmap(backgroundImg, backgroundImg.getWidth() / 4, backgroundImg.getHeight() / 4, false);
        } else {
            blurred =
                    BitmapScaler.centerCrop(backgroundImg, blurredBackgroundImage.getWidth() / 4,
                            blurredBackgroundImage.getHeight() / 4);
        }
        try {
            // Blurs the quarter-size bitmap in place with radius 7.5, then frees every
            // RenderScript object.
            final RenderScript rs = RenderScript.create(context);
            final Allocation tmpIn = Allocation.createFromBitmap(rs, blurred);
            final Allocation tmpOut = Allocation.createTyped(rs, tmpIn.getType());
            final ScriptIntrinsicBlur theIntrinsic =
                    ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            theIntrinsic.setRadius(7.5f);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(blurred);
            theIntrinsic.destroy();
            tmpOut.destroy();
            tmpIn.destroy();
            rs.destroy();
        } catch (RSRuntimeException e) {
            activity.logError("v8.renderscript", e, false);
        }
        backgroundImage.setImageBitmap(backgroundImg);
        // The photo fades in only when the blurred layer is fully transparent, which is the case
        // with the detail scroll at its top.
        if (attemptAnimate && blurredBackgroundImage.getAlpha() == 0) {
            backgroundImage.animate().cancel();
            backgroundImage.setAlpha(0f);
            backgroundImage.animate().alpha(1).setDuration(300).start();
        }
        blurredBackgroundImage.setImageBitmap(blurred);
        // The blurred bitmap is also published through GlobalVariable.sharedBitmap.
        GlobalVariable.sharedBitmap = blurred;
    }

    private void setTextAndColor(final View view, final int viewId, final String text,
                                 final int color) {
        final TextView t = (TextView) view.findViewById(viewId);
        t.setText(text);
        t.setTextColor(color);
    }

    private void setTextById(final View view, final int viewId, final String text) {
        ((TextView) view.findViewById(viewId)).setText(text);
    }

    /**
     * Integers are formatted with %d under the Taiwan locale.
     */
    private void setIntTextById(final View view, final int viewId, final int value) {
        ((TextView) view.findViewById(viewId)).setText(String.format(Locale.TAIWAN, "%d", value));
    }

    /**
     * Sets text of multiple TextViews.<br/>
     * Delegates to {@link #setIntTextById(View, int, int)} or {@link #setTextById(View, int, String)}.<br/>
     * 設定文字於多個 TextView. 會自動呼叫 <code>setTextById</code> 或是 <code>setIntTextById</code>.<br/>
     */
    private void setTextsById(final View view, final int[] viewIds, final Object... values) {
        // values must have at least as many entries as viewIds; entries that are neither String
        // nor Integer are skipped, leaving that view unchanged.
        for (int i = 0; i < viewIds.length; i++) {
            if (values[i] instanceof String) {
                setTextById(view, viewIds[i], (String) values[i]);
            } else if (values[i] instanceof Integer) {
                setIntTextById(view, viewIds[i], (Integer) values[i]);
            }
        }
    }

    /**
     * Call me when you want to kill the refreshing indicator. The loading bar stays visible for at
     * least one second after the refresh started. If you want a faster response, use
     * {@link #stopRefreshing()}.<br/>
     * 呼叫這個函式來要求停止等待動畫。刷新條至少會顯示 1 秒. 如果嫌速度太慢，可以改用
     * <code>stopRefreshing</code> 函式.<br/>
     *
     * @see #stopRefreshing()
     */
    void endRefresh() {
        if (pullThreshold == -1) {
            pullThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    activity.getResources().getDisplayMetrics());
        }
        // While the user is dragging, the header and loading bar are left alone, though refreshing
        // is still cleared.
        if (!dragging) {
            if (refreshPending) {
                final long now = System.currentTimeMillis();
                // Ending 400 ms after the start holds the header at the threshold and hides the
                // bar 600 ms later.
                if (now - refreshStartTime >= 1000) {
                    loadingBar.setVisibility(View.GONE);
                    setHeaderOffset(0, true);
                    refreshPending = false;
                } else {//Wait
                    setHeaderOffset(pullThreshold, true);
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingBar.setVisibility(View.GONE);
                            setHeaderOffset(0, true);
                            refreshPending = false;
                        }
                    }, refreshStartTime + 1000 - now);
                }
            }
        }
        // Cleared in every case, which ends the refresh for startPullRefresh and stopRefreshing.
        refreshing = false;
    }

    /**
     * Loads the photo of the given township (-1 for the current location) unless both of its
     * bitmaps are already cached, then updates the list and, if selected, the background.
     */
    private void loadCityPhoto(final int index, boolean temporary, final boolean attemptAnimate) {
        // Nothing is loaded when both the full and the scaled bitmaps are cached.
        if (GlobalVariable.getBitmap(index) != null && GlobalVariable.getScaledBitmap(index) != null) {
            return;
        }
        final Photo photo = GlobalVariable.getPhoto(index);
        // With no photo known, only the selected entry falls back to the default background.
        if (photo == null) {
            if (GlobalVariable.selectedIndex == index) {
                applyBackground(activity, null, null);
            }
            return;
        }
        // The holder is captured now, so the result is written into this holder even if the list
        // changes meanwhile.
        final WeatherHolder holder = GlobalVariable.getWeatherItem(index);
        final BitmapLoader.BitmapCallback callback = new BitmapLoader.BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                // A failed load is ignored unless the caller asked for animation; then the default
                // thumbnail and the default background are applied.
                if (bitmap == null && !attemptAnimate) {
                    return;
                }
                // An index past the end means the township was removed; -1 always passes this
                // check.
                if (index >= GlobalVariable.townships.size()) {
                    return;
                }
                holder.setIcon(activity.getResources(), bitmap, bitmap == null ? "null" : photo.url);
                if (index == -1) {
                    if (bitmap == null) {
                        ((ImageView) currentCityRow.findViewById(R.id.image))
                                .setImageResource(R.drawable.bg_default_thumbnail);
                    } else {
                        ((ImageView) currentCityRow.findViewById(R.id.image)).setImageBitmap(bitmap);
                    }
                } else {
                    notifyListChanged();
                }
                // The background only changes if the entry is still selected when the bitmap
                // arrives.
                if (GlobalVariable.selectedIndex == index) {
                    applyBackground(activity, bitmap, photo);
                }
            }
        };
        // Temporary loads fetch the bitmap only; the others go through loadIntoView with
        // backgroundImage.
        if (temporary) {
            GlobalVariable.bitmapLoader.loadBitmap(photo.url, callback);
        } else {
            GlobalVariable.bitmapLoader.loadIntoView(backgroundImage, photo.url, callback);
        }
    }

    /**
     * Start request weather.
     */
    private void requestDailyWeather(final int index, String county, String town, String date,
                                     String time) {
        // Requests the full daily weather for a place; every call in this file passes date and
        // time empty, and the version is fixed at 46.
        final String url = String
                .format(Locale.TAIWAN,
                        "daily_weather_via_town?county=%s&township=%s&date=%s&time=%s&get_full_data=1&platform=Android&ver=%d",
                        county, town, date, time, 46);
        final WeatherHolder holder = GlobalVariable.getWeatherItem(index);
        activity.startTimedEvent("net", "update_main", "daily_weather_via_town");
        ApiRequest.init(activity, "https://api.forecast-service.example/");
        final ApiRequest req = ApiRequest.get(url);
        // The callback gets this controller, the index, the holder captured now and the date.
        req.send(new DailyWeatherCallback(this, index, holder, date));
    }

    /**
     * -1 shows a placeholder while locating, and a township without a name shows an updating
     * placeholder; the GPS icon is shown only for -1.
     */
    void setCityName(final int index) {
        if (index == -1) {
            locationText.setText("定位中請稍候");
        } else {
            final TownshipWithWeather town = GlobalVariable.townships.get(index);
            if (town != null && town.township != null) {
                locationText.setText(town.description);
            } else {
                locationText.setText("更新中請稍候");
            }
        }
        gpsIcon.setVisibility(index == -1 ? View.VISIBLE : View.INVISIBLE);
    }

    void updateAlerts(WeatherHolder holder) {
        final Alert[] alerts = holder.getAlerts();
        // Null or empty alerts hide the icon and remove its click listener without counting toward
        // alertCount.
        if (alerts == null || alerts.length == 0) {
            notifyIcon.setVisibility(View.GONE);
            notifyIcon.setOnClickListener(null);
            return;
        }
        // The whole alert list counts as one reminder icon toward alertCount.
        alertCount++;
        notifyIcon.setVisibility(View.VISIBLE);
        boolean hasNewAlert = false;
        // Any alert not yet notified switches the icon to the animated version.
        for (final Alert alert : alerts) {
            if (!alert.notified) {
                hasNewAlert = true;
                break;
            }
        }
        if (hasNewAlert) { // New alert(s)
            notifyIcon.setImageResource(R.drawable.ani_alert_notice);
            restartAnimation((AnimationDrawable) notifyIcon.getDrawable());
        } else { // Not new alerts
            notifyIcon.setImageResource(R.drawable.ic_alert_gray_32dp);
        }
        notifyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("action", "alert");
                final Intent intent = new Intent(activity, AlertActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Calculates required text size for given target length. This method might return a smaller
     * size if the calculated one will make the value to overflow.<br/>
     * 計算顯示指定文字長度需要的字型大小。若是字型太小將會改為回傳最小可用尺寸.<br/>
     */
    private float fitTextSize(final String text, final float target, final float min,
                              final float initial) {
        // The shared measuring paint is created lazily here; other methods use it only after a
        // call to this one.
        if (measurePaint == null) {
            measurePaint = new Paint();
        }
        measurePaint.setTextSize(initial);
        float size = initial;
        // Shrinks 1px at a time from initial until the text fits target or min is reached:
        // starting at 48 with min 36, text that fits at 44 returns 44, and text that never fits
        // returns 36.
        while (size > min && measurePaint.measureText(text) > target) {
            size -= 1;
            if (size <= min) {
                size = min;
                break;
            }
            measurePaint.setTextSize(size);
        }
        return size;
    }

    private void updateTempTexts(String current, String low, String high) {
        // Sizes are read from the views on the first call only, so later calls shrink from the
        // layout sizes rather than from the last fitted ones.
        if (minCurrentTempSize == -1) {
            currentTempSize = currentTempText.getTextSize();
            minCurrentTempSize = currentTempSize * 0.75f;
            lowTempSize = lowTempText.getTextSize();
            minLowTempSize = lowTempSize * 0.75f;
            highTempSize = highTempText.getTextSize();
            minHighTempSize = highTempSize * 0.75f;
            final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            tempGapPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
        }
        // The current temperature may span from the feel text's left edge to the panel's right
        // edge, and low and high share that width minus the gap: a 1000px panel, a left edge at
        // 400 and a 36px gap give 600 and 282px.
        final float targetSize = topPanel.getWidth() - feelTempText.getLeft();
        final float targetSize2 = (targetSize - tempGapPx) * 0.5f;
        currentTempText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                fitTextSize(current, targetSize, minCurrentTempSize, currentTempSize));
        currentTempText.setText(current);
        lowTempText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                fitTextSize(low, targetSize2, minLowTempSize, lowTempSize));
        lowTempText.setText(low);
        highTempText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                fitTextSize(high, targetSize2, minHighTempSize, highTempSize));
        highTempText.setText(high);
    }

    /**
     * Lays out the sponsored murmur text next to an ad icon of the given width.
     */
    private void updateMurmurWithLayout(final String prefix, final float adImageWidth) {
        // Same lazy size setup as in setMurmurText and setMurmurWithClick.
        if (minMurmurSize == -1) {
            final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            murmurSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, displayMetrics);
            minMurmurSize =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
        }
        final String text =
                String.format(Locale.TAIWAN, "%s[贊助] %s", prefix, murmurText.getText());
        final RelativeLayout.LayoutParams margins =
                (RelativeLayout.LayoutParams) murmurText.getLayoutParams();
        // Integer division gives centerX as half of the container's extra width over the top
        // panel. With a 1080 container, a 1000 panel and a 240 ad width: centerX 40, adCenterX
        // 600, realWidth 800.
        final float centerX = (murmurContainer.getWidth() - topPanel.getWidth()) / 2;
        final float adCenterX = murmurContainer.getWidth() - adImageWidth - adImageWidth;
        final float realWidth = topPanel.getWidth() - (adImageWidth - centerX);
        final float newSize = fitTextSize(text, adCenterX, minMurmurSize, murmurSize);
        measurePaint.setTextSize(newSize);
        final float totalWidth = measurePaint.measureText(text);
        float offsetX;
        // With those numbers both margins are 140. Text 800px or wider shifts by (240 - 140) / 2 =
        // 50; text of 700px, wider than 600, shifts by 50 as well; shorter text is not shifted.
        margins.leftMargin = (int) ((murmurContainer.getWidth() - realWidth) / 2);
        margins.rightMargin = margins.leftMargin;
        if (totalWidth >= realWidth) {
            offsetX = (adImageWidth - margins.rightMargin) / 2;
        } else if (totalWidth > adCenterX) {
            offsetX = (totalWidth - adCenterX) / 2;
        } else {
            offsetX = 0;
        }
        murmurText.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        murmurText.setText(text);
        murmurText.setTranslationX(offsetX);
    }

    /**
     * Same layout as setMurmurWithClick, but with the sponsor tag prefixed, no click change and
     * the murmur flipper left as it is; any Facebook icon and AdChoices are also cleared.
     */
    private void setMurmurText(final String prefix) {
        fbIcon.setVisibility(View.INVISIBLE);
        AdViewUtil.removeAdChoices(murmurContainer);
        if (minMurmurSize == -1) {
            final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            murmurSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, displayMetrics);
            minMurmurSize =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
        }
        final String text =
                String.format(Locale.TAIWAN, "%s[贊助] %s", prefix, murmurText.getText());
        final RelativeLayout.LayoutParams margins =
                (RelativeLayout.LayoutParams) murmurText.getLayoutParams();
        // The margins centre the text within the top panel's width: a 1080 container and a 1000
        // panel give 40 on each side.
        margins.leftMargin = (murmurContainer.getWidth() - topPanel.getWidth()) / 2;
        margins.rightMargin = (murmurContainer.getWidth() - topPanel.getWidth()) / 2;
        murmurText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                fitTextSize(text, topPanel.getWidth(), minMurmurSize, murmurSize));
        murmurText.setText(text);
        murmurText.setTranslationX(0);
    }

    /**
     * Shows plain text: it stops any sponsored display, then centres and fits the text to the top
     * panel. A null listener removes any previous click.
     */
    void setMurmurWithClick(String text, View.OnClickListener click) {
        fbIcon.setVisibility(View.INVISIBLE);
        AdViewUtil.removeAdChoices(murmurContainer);
        murmurShown = false;
        if (realtimeEnabled) {
            murmurSwitcher.stop();
        }
        murmurContainer.setVisibility(View.VISIBLE);
        murmurContainer2.setVisibility(View.INVISIBLE);
        if (minMurmurSize == -1) {
            final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            murmurSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, displayMetrics);
            minMurmurSize =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
        }
        final RelativeLayout.LayoutParams margins =
                (RelativeLayout.LayoutParams) murmurText.getLayoutParams();
        margins.leftMargin = (murmurContainer.getWidth() - topPanel.getWidth()) / 2;
        margins.rightMargin = (murmurContainer.getWidth() - topPanel.getWidth()) / 2;
        murmurText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                fitTextSize(text, topPanel.getWidth(), minMurmurSize, murmurSize));
        murmurText.setText(text);
        murmurText.setTranslationX(0);
        murmurText.setOnClickListener(click);
    }

    /**
     * Binds the weather data to the UI, including the reminder popups.
     */
    void bindWeather(int position, WeatherHolder holder, boolean attemptAnimate, boolean temporary) {
        // Units are read from the app config on every bind.
        final int tempUnit = GlobalVariable.getConfigStore().temperatureUnit;
        final int windUnit = GlobalVariable.getConfigStore().windSpeedUnit;
        final Weather weather = holder.getWeather();
        // Pull data from selected weather.
        locationText.setText(holder.getLabel());
        gpsIcon.setVisibility(position == -1 ? View.VISIBLE : View.INVISIBLE);
        try {
            // The update time is rebuilt from the date and the hour, so hour 9 becomes "09:00:00"
            // after the date; a parse failure shows the exception text instead.
            final Date updatedTime = Weather.DATE_TIME_FORMAT.parse(
                    String.format(Locale.TAIWAN, "%s %02d:00:00", weather.date, weather.time));
            timeSwitcher.setLastUpdated(updatedTime.getTime());
        } catch (ParseException e) {
            timeSwitcher.setOverrideText(e.toString());
            activity.logError("in.parse", e, false);
        }
        hasWeather = true;
        // The clock only runs in realtime mode; otherwise setRealtimeEnabled starts it later.
        if (realtimeEnabled) {
            timeSwitcher.start();
        }
        feelTempText.setText(String.format(Locale.TAIWAN, "體感溫度 %s",
                Weather.formatTemperature(tempUnit, weather.bodyFeelTemp)));
        updateTempTexts(Weather.formatTemperature(tempUnit, weather.avgTemp),
                Weather.formatTemperature(tempUnit, weather.minTemp),
                Weather.formatTemperature(tempUnit, weather.maxTemp));
        currentWeatherIcon.setImageResource(weather.getWeatherIcon(weather.isDaytime(new Date())));
        currentWeatherText.setText(weather.weatherDescShort);
        // Any sponsored murmur from the previous bind is taken down before the new murmur is
        // chosen.
        murmurShown = false;
        if (realtimeEnabled) {
            murmurSwitcher.stop();
        }
        murmurContainer.setVisibility(View.VISIBLE);
        murmurContainer2.setVisibility(View.INVISIBLE);
        fbIcon.setVisibility(View.INVISIBLE);
        // Temporary binds keep the previous murmur text.
        if (!temporary) {
            // Murmur texts with this prefix are replaced by an ad when one is available.
            if (weather.murmur.startsWith("去去武器走-")) {
                // The prefix is removed and the rest is kept with its link as the fallback murmur,
                // then an ad is requested near the current location.
                murmurTitle = weather.murmur.replace("去去武器走-", "");
                murmurUrl = weather.murmurLink;
                adLoader.setLocation(GlobalVariable.currentLocationData.location);
                adLoader.loadAds();
            } else {
                setMurmurLink(weather.murmur, weather.murmurLink);
            }
        }
        // Update chartview
        tempChart.setData(weather.temperatureForecasts);
        final int[] ids1 = {R.id.week_day, R.id.week_temp_high, R.id.week_temp_low};
        // Up to seven forecast days are written; a day whose date fails to parse keeps its old
        // text.
        final int min = Math.min(weather.weeklyForecasts.length, 7);
        int i = 0;
        for (; i < min; i++) {
            try {
                Date parsed = Weather.DATE_FORMAT.parse(weather.weeklyForecasts[i].date);
                setTextsById(weekDayViews[i], ids1, weekdayFormat.format(parsed),
                        Weather.formatTemperature(tempUnit, weather.weeklyForecasts[i].maxTemp),
                        Weather.formatTemperature(tempUnit, weather.weeklyForecasts[i].minTemp));
                ((ImageView) weekDayViews[i].findViewById(R.id.week_weather))
                        .setImageResource(weather.weeklyForecasts[i].getTemperature(true));
            } catch (ParseException e) {
                activity.logError("in2.parse", e, false);
            }
        }
        // Rows with no forecast get dashes and the invalid-weather icon.
        for (; i < 7; i++) {
            setTextsById(weekDayViews[i], ids1, "----", "--°", "--°");
            ((ImageView) weekDayViews[i].findViewById(R.id.week_weather))
                    .setImageResource(R.drawable.ic_wx_invalid_32dp);
        }
        setTextAndColor(uvView, R.id.value, weather.uvInfo, weather.uvColor);
        setTextById(humidityView, R.id.value, String.format(Locale.TAIWAN, "%d%%", weather.humidity));
        setTextAndColor(pm25View, R.id.value, weather.pm25Info, weather.pm25Color);

        // The AQI integer goes through setIntTextById and its info string through setTextById.
        setTextsById(airView, new int[]{R.id.icon, R.id.value}, weather.aqi, weather.aqiInfo);
        ((TextView) airView.findViewById(R.id.value)).setTextColor(weather.aqiColor);
        // Tags hold the targets that the bottom-reached animations count up or rotate to.
        airView.findViewById(R.id.icon).setTag(weather.aqi);
        final int windSpeed = Weather.convertWindSpeed(windUnit, weather.windSpeed);
        setIntTextById(windView, R.id.value, windSpeed);
        // The arrow is turned by the direction plus 180, wrapped at 360: 270 becomes 90.
        windView.findViewById(R.id.icon).setTag((weather.windDirInfo + 180) % 360);
        windView.findViewById(R.id.value).setTag(windSpeed);
        // Unit labels by config value: 0 m/s, 1 km/h, 2 knots, 3 mph; any other value keeps the
        // last label.
        switch (windUnit) {
            case 0:
                setTextById(windView, R.id.unit, "m/s");
                break;
            case 1:
                setTextById(windView, R.id.unit, "km/h");
                break;
            case 2:
                setTextById(windView, R.id.unit, "節");
                break;
            case 3:
                setTextById(windView, R.id.unit, "mph");
                break;
        }
        setTextById(rainView, R.id.value, String.format(Locale.TAIWAN, "%s%%", weather.rainProb));
        try {
            setTextsById(sunView, new int[]{R.id.value1, R.id.value2},
                    timeFormat.format(Weather.DATE_TIME_FORMAT.parse(weather.sunRise)),
                    timeFormat.format(Weather.DATE_TIME_FORMAT.parse(weather.sunSet)));
        } catch (ParseException e) {
            activity.logError("in3.parse", e, false);
        }
        // Counted afresh on each bind: one for each shown rain, air or UV icon, plus the alerts
        // and ad icon added later.
        alertCount = 0;
        if (weather.rainRemindFlag) {
            // Rainfall probability of the coming hours
            alertCount++;
            rainIcon.setVisibility(View.VISIBLE);
            // The rain icon animates; the popup is built only for non-temporary binds, so a
            // temporary bind keeps any previous popup and listener.
            restartAnimation((AnimationDrawable) rainIcon.getDrawable());
            if (!temporary) {
                final RainfallProb[] probs = weather.rainfallProbs;
                final ListView listView = new ListView(activity);
                listView.setDividerHeight(0);
                listView.setDivider(null);
                // The list header uses the row layout as a column heading.
                listView.addHeaderView(activity.getLayoutInflater()
                        .inflate(R.layout.item_rainfall_prob, listView, false));
                listView.setAdapter(new BaseAdapter() {
                    private LayoutInflater inflater = activity.getLayoutInflater();

                    @Override
                    public int getCount() {
                        return probs.length;
                    }

                    @Override
                    public Object getItem(int position) {
                        return probs[position];
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView =
                                    inflater.inflate(R.layout.item_rainfall_prob, parent, false);
                        }
                        final TextView time = (TextView) convertView.findViewById(R.id.time);
                        time.setText(String.format(Locale.TAIWAN, "%02d:00", probs[position].time));
                        final TextView prob = (TextView) convertView.findViewById(R.id.prob);
                        prob.setText(String.format(Locale.TAIWAN, "%s%%", probs[position].probability));
                        return convertView;
                    }
                });
                final int width =
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
                                activity.getResources().getDisplayMetrics());
                // One 40dp row per entry plus the header, capped at ten rows: 5 entries give
                // 240dp, 12 give 400dp.
                final int height =
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                                activity.getResources().getDisplayMetrics()) *
                                Math.min(10, probs.length + 1);
                final int margin =
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                activity.getResources().getDisplayMetrics());
                // Not focusable; with outside touches enabled and a background set, a touch
                // outside dismisses it.
                rainPopup = new PopupWindow(listView, width, height, false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //noinspection ResourceAsColor
                    rainPopup.setBackgroundDrawable(
                            new ColorDrawable(activity.getResources().getColor(R.color.black_90, null)));
                } else {
                    rainPopup.setBackgroundDrawable(
                            new ColorDrawable(activity.getResources().getColor(R.color.black_90)));
                }
                rainPopup.setOutsideTouchable(true);
                rainPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        activity.endTimedEvent("screen", "show", "rain prob.");
                    }
                });
                rainIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A second tap while the popup is shown does nothing.
                        if (rainPopup.isShowing()) {
                            return;
                        }
                        logEvent("action", "rain prob.");
                        activity.startTimedEvent("screen", "show", "rain prob.");
                        final int[] loc = new int[2];
                        rainIcon.getLocationInWindow(loc);
                        // Keep the popup inside the right edge of the screen.
                        if (loc[0] + width > rootView.getRight() - margin) {
                            // Shifts left so the popup's right edge stays 8dp inside the root.
                            // Example: right edge 1080, margin 24, width 600, icon at 700 gives an x
                            // offset of 1056 - 700 - 600 = -244.
                            rainPopup.showAsDropDown(rainIcon,
                                    rootView.getRight() - margin - loc[0] - width,
                                    0);
                        } else {
                            rainPopup.showAsDropDown(rainIcon);
                        }
                        // The mask goes up with every popup, and touching it restores the panels.
                        maskView.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            // Hide rain icon if no rain predicted.
            rainIcon.setVisibility(View.GONE);
            rainIcon.setOnClickListener(null);
            rainPopup = null;
        }
        // Air reminder: a popup comparing PM2.5 and AQI, with one side highlighted and the other
        // dimmed.
        if (weather.airRemindFlag) {
            // Mask alert
            alertCount++;
            airIcon.setVisibility(View.VISIBLE);
            if (!temporary) {
                final int width =
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 290,
                                activity.getResources().getDisplayMetrics());
                final int height =
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 422,
                                activity.getResources().getDisplayMetrics());
                final int margin =
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                activity.getResources().getDisplayMetrics());
                final View container = LayoutInflater.from(activity)
                        .inflate(R.layout.window_remind_air, mainScroll, false);
                final View pm25 = container.findViewById(R.id.pm25);
                final View aqi = container.findViewById(R.id.aqi);
                ((RobotoTextView) pm25.findViewById(R.id.label1)).setText("細懸浮微粒");
                ((RobotoTextView) pm25.findViewById(R.id.label2)).setText("PM2.5");
                ((RobotoTextView) pm25.findViewById(R.id.value1))
                        .setText(String.valueOf(weather.pm25));
                ((RobotoTextView) pm25.findViewById(R.id.value1)).setTextColor(weather.pm25Color);
                ((RobotoTextView) pm25.findViewById(R.id.value2)).setText(weather.pm25Info);
                ((RobotoTextView) aqi.findViewById(R.id.label1)).setText("空氣污染指標");
                ((RobotoTextView) aqi.findViewById(R.id.label2)).setText("AQI");
                ((RobotoTextView) aqi.findViewById(R.id.value1)).setText(String.valueOf(weather.aqi));
                ((RobotoTextView) aqi.findViewById(R.id.value1)).setTextColor(weather.aqiColor);
                ((RobotoTextView) aqi.findViewById(R.id.value2)).setText(weather.aqiInfo);
                ((RobotoTextView) container.findViewById(R.id.desc1_content)).setText(weather.pm25Message);
                ((RobotoTextView) container.findViewById(R.id.desc2_content)).setText(weather.aqiMessage);
                // If AQI is above 100, show AQI instead
                if (weather.aqi >= 101) {
                    ((RobotoTextView) pm25.findViewById(R.id.value1)).setTextColor(0xffffffff);
                    // The dimmed side's value turns white, the side drops to half opacity, and its
                    // description is hidden.
                    pm25.setAlpha(0.5f);
                    container.findViewById(R.id.desc1).setVisibility(View.INVISIBLE);
                } else {
                    ((RobotoTextView) aqi.findViewById(R.id.value1)).setTextColor(0xffffffff);
                    aqi.setAlpha(0.5f);
                    container.findViewById(R.id.desc2).setVisibility(View.INVISIBLE);
                }
                // Tapping either side swaps which one is highlighted.
                pm25.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RobotoTextView) pm25.findViewById(R.id.value1)).setTextColor(weather.pm25Color);
                        pm25.setAlpha(1);
                        container.findViewById(R.id.desc1).setVisibility(View.VISIBLE);
                        ((RobotoTextView) aqi.findViewById(R.id.value1)).setTextColor(0xffffffff);
                        aqi.setAlpha(0.5f);
                        container.findViewById(R.id.desc2).setVisibility(View.INVISIBLE);
                    }
                });
                aqi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RobotoTextView) pm25.findViewById(R.id.value1)).setTextColor(0xffffffff);
                        pm25.setAlpha(0.5f);
                        container.findViewById(R.id.desc1).setVisibility(View.INVISIBLE);
                        ((RobotoTextView) aqi.findViewById(R.id.value1)).setTextColor(weather.aqiColor);
                        aqi.setAlpha(1);
                        container.findViewById(R.id.desc2).setVisibility(View.VISIBLE);
                    }
                });
                maskPopup = new PopupWindow(container, width, height, false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //noinspection ResourceAsColor
                    maskPopup.setBackgroundDrawable(
                            new ColorDrawable(activity.getResources().getColor(R.color.black_90, null)));
                } else {
                    maskPopup.setBackgroundDrawable(
                            new ColorDrawable(activity.getResources().getColor(R.color.black_90)));
                }
                maskPopup.setOutsideTouchable(true);
                maskPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        activity.endTimedEvent("screen", "show", "mask alert");
                    }
                });
                airIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (maskPopup.isShowing()) {
                            return;
                        }
                        logEvent("action", "mask alert");
                        activity.startTimedEvent("screen", "show", "mask alert");
                        final int[] loc = new int[2];
                        airIcon.getLocationInWindow(loc);
                        // If there is room left of the icon for the popup plus two margins, the
                        // popup opens left of the icon with its top aligned; otherwise it is
                        // centred. At density 3 the 290dp popup needs the icon at x ≥ 870 + 48 =
                        // 918.
                        if (width + (margin * 2) <= loc[0]) {
                            maskPopup.showAsDropDown(airIcon, -width - margin, -airIcon.getHeight());
                        } else {
                            maskPopup.showAtLocation(mainScroll, Gravity.CENTER, 0, 0);
                        }
                        maskView.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            // Same for mask alert icons.
            airIcon.setVisibility(View.GONE);
            airIcon.setOnClickListener(null);
            maskPopup = null;
        }
        // UV reminder: a two-tab popup, with today's level and an ad on the first tab and a weekly
        // forecast on the second.
        if (weather.uvRemind) {
            // UV alert
            alertCount++;
            uvIcon.setVisibility(View.VISIBLE);
            if (!temporary) {
                final int width =
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                                activity.getResources().getDisplayMetrics());
                final int height =
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 506,
                                activity.getResources().getDisplayMetrics());
                final int margin =
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                activity.getResources().getDisplayMetrics());
                final View container = LayoutInflater.from(activity)
                        .inflate(R.layout.window_remind_uv, mainScroll, false);
                final RobotoTextView tab1 = (RobotoTextView) container.findViewById(R.id.tab1);
                final RobotoTextView tab2 = (RobotoTextView) container.findViewById(R.id.tab2);
                final View content1 = container.findViewById(R.id.content1);
                final View content2 = container.findViewById(R.id.content2);
                tab1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tab1.setBackgroundResource(R.drawable.btn_rect_rounded_stroke_white_2);
                        tab1.setTextColor(0xffffffff);
                        tab2.setBackgroundResource(R.drawable.btn_rect_rounded_stroke_gray_2);
                        tab2.setTextColor(0xff808080);
                        content1.setVisibility(View.VISIBLE);
                        content2.setVisibility(View.INVISIBLE);
                    }
                });
                tab2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tab1.setBackgroundResource(R.drawable.btn_rect_rounded_stroke_gray_2);
                        tab1.setTextColor(0xff808080);
                        tab2.setBackgroundResource(R.drawable.btn_rect_rounded_stroke_white_2);
                        tab2.setTextColor(0xffffffff);
                        content1.setVisibility(View.INVISIBLE);
                        content2.setVisibility(View.VISIBLE);
                    }
                });
                ((RobotoTextView) content1.findViewById(R.id.btn1_value))
                        .setText(String.valueOf(weather.uvIndex));
                ((RobotoTextView) content1.findViewById(R.id.btn1_text)).setText(weather.uvInfo);
                // The button colour follows the same bands as setUvDay.
                content1.findViewById(R.id.btn1).setBackgroundResource(uvButtonDrawable(weather.uvIndex));
                // Both tabs start loading now, and each fills its views when its own request
                // returns.
                loadUvAd(content1);
                loadUvWeekly(content2, weather);
                uvPopup = new PopupWindow(container, width, height, false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //noinspection ResourceAsColor
                    uvPopup.setBackgroundDrawable(
                            new ColorDrawable(activity.getResources().getColor(R.color.black_90, null)));
                } else {
                    uvPopup.setBackgroundDrawable(
                            new ColorDrawable(activity.getResources().getColor(R.color.black_90)));
                }
                uvPopup.setOutsideTouchable(true);
                uvPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        activity.endTimedEvent("screen", "show", "uv alert");
                    }
                });
                uvIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (uvPopup.isShowing()) {
                            return;
                        }
                        logEvent("action", "uv alert");
                        activity.startTimedEvent("screen", "show", "uv alert");
                        final int[] loc = new int[2];
                        uvIcon.getLocationInWindow(loc);
                        // Same placement rule as the air popup, with a 300dp width.
                        if (width + (margin * 2) <= loc[0]) {
                            uvPopup.showAsDropDown(uvIcon, -width - margin, -uvIcon.getHeight());
                        } else {
                            uvPopup.showAtLocation(mainScroll, Gravity.CENTER, 0, 0);
                        }
                        maskView.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            // Same for uv alert icons.
            uvIcon.setVisibility(View.GONE);
            uvIcon.setOnClickListener(null);
            uvPopup = null;
        }
        // Alerts and the ad icon load only on final binds.
        if (!temporary) {
            updateAlerts(holder);
        }
        if (!temporary) {
            loadIconAd();
        }
        // A cached bitmap is reused only if the key it was stored under matches the holder's
        // current photo URL; on a mismatch the background is left as it is.
        final Bitmap bitmap = GlobalVariable.getBitmap(position);
        if (bitmap != null) {
            String expectedPhotoId = null;
            String actualPhotoId = null;
            if (holder instanceof WeatherData) {
                final WeatherData curr = (WeatherData) holder;
                expectedPhotoId = curr.weather.photo.url;
                actualPhotoId = curr.iconKey;
            } else if (holder instanceof TownshipWithWeather) {
                final TownshipWithWeather city = (TownshipWithWeather) holder;
                expectedPhotoId = city.getPhoto().url;
                actualPhotoId = city.bitmapKey;
            }
            if (actualPhotoId != null && actualPhotoId.equals(expectedPhotoId)) {
                applyBackground(activity, bitmap, GlobalVariable.getPhoto(position));
                // Stores the bitmap again under the same key, then updates the list or the
                // current-location row.
                GlobalVariable.setBitmap(position, activity.getResources(), bitmap,
                        expectedPhotoId);
                if (position != -1) {
                    notifyListChanged();
                } else {
                    ((ImageView) currentCityRow.findViewById(R.id.image))
                            .setImageBitmap(GlobalVariable.currentLocationData.scaledIcon.get());
                }
            }
        } else {
            // With no cached bitmap, the photo loads through backgroundImage and animates in.
            loadCityPhoto(position, false, true);
        }
        if (position == -1) {
            setTextById(currentCityRow, R.id.temp_current,
                    Weather.formatTemperature(tempUnit, weather.avgTemp));
        }
        // The header ad reloads on every bind; the loading bar stays until setAdState runs.
        adLoadingBar.setVisibility(View.VISIBLE);
        headerAdLoader.setLocation(GlobalVariable.currentLocationData.location);
        headerAdLoader.loadAds();
    }

    private void setUvDay(final View container, final String[] dates, final int[] uvs, final int day) {
        // Days beyond the reply are hidden: with 4 entries, slots 5 and 6 stay invisible.
        if (dates.length <= day) {
            container.setVisibility(View.INVISIBLE);
            return;
        }
        container.setVisibility(View.VISIBLE);
        final String date = dates[day];
        final int uv = uvs[day];
        final RobotoTextView itemText = (RobotoTextView) container.findViewById(R.id.item_text);
        final RobotoTextView itemTime = (RobotoTextView) container.findViewById(R.id.item_time);
        // UV bands: 0-2 low, 3-5 moderate, 6-7 high, 8-10 very high, 11 and up extreme; only the
        // last three show a time, 30, 20 or 15 minutes, so UV 6 shows high with 30 minutes.
        if (uv <= 2) {
            itemText.setText("低量級");
            itemTime.setVisibility(View.INVISIBLE);
            container.setBackgroundResource(R.drawable.img_uv_low);
        } else if (uv <= 5) {
            itemText.setText("中量級");
            itemTime.setVisibility(View.INVISIBLE);
            container.setBackgroundResource(R.drawable.img_uv_moderate);
        } else if (uv <= 7) {
            itemText.setText("高量級");
            itemTime.setVisibility(View.VISIBLE);
            itemTime.setText("30分鐘內");
            container.setBackgroundResource(R.drawable.img_uv_high);
        } else if (uv <= 10) {
            itemText.setText("過量級");
            itemTime.setVisibility(View.VISIBLE);
            itemTime.setText("20分鐘內");
            container.setBackgroundResource(R.drawable.img_uv_veryhigh);
        } else {
            itemText.setText("危險級");
            itemTime.setVisibility(View.VISIBLE);
            itemTime.setText("15分鐘內");
            container.setBackgroundResource(R.drawable.img_uv_extreme);
        }
        ((RobotoTextView) container.findViewById(R.id.item_value)).setText(String.valueOf(uv));
        // The date is shown as month/day and short weekday; a parse failure keeps the old date
        // text.
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd EEE", Locale.TAIWAN);
        try {
            final Date dt = Weather.DATE_FORMAT.parse(date);
            ((RobotoTextView) container.findViewById(R.id.item_date)).setText(sdf.format(dt));
        } catch (ParseException e) {
            activity.logError("bindUvWeekDay", e, false);
        }
    }

    /**
     * Asks for the week's UV for the weather's county and township.
     */
    private void loadUvWeekly(final View container, final Weather weather) {
        ApiRequest.init(activity, "https://api.forecast-service.example/");
        final ApiRequest req = ApiRequest.get("uv_weekly");
        req.addParam("county", weather.county);
        req.addParam("township", weather.township);
        req.addParam("date", "");
        req.addParam("platform", "android");
        req.addParam("ver", String.valueOf(46));
        req.send(new ResponseCallback() {
            @Override
            public void onSuccess(HttpRequest request, HttpResult result) {
                if (!result.isJsonArray()) {
                    hideUvDays();
                    return;
                }
                final JSONArray jsonArray = result.getJsonArray();
                // Arrays are sized from the reply; on a JSON error the loop stops and the
                // remaining entries stay null or 0.
                final String[] dates = new String[jsonArray.length()];
                final int[] uvs = new int[jsonArray.length()];
                try {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject entry = jsonArray.getJSONObject(i);
                        dates[i] = entry.getString("date");
                        uvs[i] = entry.getInt("uv");
                    }
                } catch (JSONException e) {
                    activity.logError("uv_weekly", e, false);
                }
                // The six fixed slots are filled by position.
                setUvDay(container.findViewById(R.id.day1), dates, uvs, 0);
                setUvDay(container.findViewById(R.id.day2), dates, uvs, 1);
                setUvDay(container.findViewById(R.id.day3), dates, uvs, 2);
                setUvDay(container.findViewById(R.id.day4), dates, uvs, 3);
                setUvDay(container.findViewById(R.id.day5), dates, uvs, 4);
                setUvDay(container.findViewById(R.id.day6), dates, uvs, 5);
            }

            @Override
            public void onFailure(HttpRequest request, int statusCode, String content,
                                  HttpResult result) {
                hideUvDays();
            }

            private void hideUvDays() {
                container.findViewById(R.id.day1).setVisibility(View.INVISIBLE);
                container.findViewById(R.id.day2).setVisibility(View.INVISIBLE);
                container.findViewById(R.id.day3).setVisibility(View.INVISIBLE);
                container.findViewById(R.id.day4).setVisibility(View.INVISIBLE);
                container.findViewById(R.id.day5).setVisibility(View.INVISIBLE);
                container.findViewById(R.id.day6).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Requests a native ad for the UV tab, asking only for a main image and call-to-action text.
     */
    private void loadUvAd(final View container) {
        final BranelinNative uvAd = new BranelinNative(
                activity,
                "BRANELIN_UV_UNIT_ID",
                "native",
                new BranelinNative.BranelinNativeNetworkListener() {
                    // Without an ad, the sponsor label is hidden and the button is disabled with a
                    // reminder text.
                    private void hideUvAd() {
                        container.findViewById(R.id.ad_sponsor).setVisibility(View.INVISIBLE);
                        // 無廣告時直接放圖片即可
                        ((ImageView) container.findViewById(R.id.ad_image))
                                .setImageResource(R.drawable.img_uv_default);
                        final TextView btn = ((RobotoTextView) container.findViewById(R.id.btn2));
                        btn.setText("隨時注意防曬 ◉‿◉");
                        btn.setEnabled(false);
                    }

                    @Override
                    public void onNativeLoad(final NativeResponse nativeResponse) {
                        if (nativeResponse == null || nativeResponse.isDestroyed()) {
                            hideUvAd();
                        } else {
                            final ImageView image =
                                    (ImageView) container.findViewById(R.id.ad_image);
                            final TextView btn = ((RobotoTextView) container.findViewById(R.id.btn2));
                            final View sponsorLabel = container.findViewById(R.id.ad_sponsor);
                            final String adLink = nativeResponse.getClickDestinationUrl();
                            nativeResponse.loadMainImage(image);
                            btn.setText(nativeResponse.getCallToAction());
                            // The sponsor label shows unless the click URL is null or contains
                            // "not_ad".
                            sponsorLabel.setVisibility(adLink == null || adLink.contains("not_ad")
                                    ? View.INVISIBLE : View.VISIBLE);
                            nativeResponse.registerViewForInteraction(btn);
                        }
                    }

                    @Override
                    public void onNativeFail(final NativeErrorCode errorCode) {
                        hideUvAd();
                    }
                });
        final EnumSet<RequestParameters.NativeAdAsset> set =
                EnumSet.of(RequestParameters.NativeAdAsset.MAIN_IMAGE,
                        RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);
        final RequestParameters.Builder builder = new RequestParameters.Builder().desiredAssets(set);
        final Location location = GlobalVariable.currentLocationData.location;
        if (location != null) {
            builder.location(location);
        }
        uvAd.makeRequest(builder.build());
    }

    /**
     * Tells MainScreenController if it could start communicating with it's clock-like Views.
     */
    public void setRealtimeEnabled(boolean realtimeEnabled) {
        // Both flippers follow this flag, each only when its content is there: the clock after
        // bindWeather, the sponsor pair after bindFacebook.
        this.realtimeEnabled = realtimeEnabled;
        if (realtimeEnabled) {
            if (hasWeather) {
                timeText.setVisibility(View.VISIBLE);
                time2Text.setVisibility(View.VISIBLE);
                timeSwitcher.start();
            }
            if (murmurShown) {
                murmurContainer.setVisibility(View.VISIBLE);
                murmurContainer2.setVisibility(View.VISIBLE);
                fbIcon.setVisibility(View.VISIBLE);
                murmurSwitcher.start();
            }
        } else {
            // Leaving realtime mode stops the flippers and shows only the first half of each pair.
            if (hasWeather) {
                timeSwitcher.stop();
                timeText.setVisibility(View.VISIBLE);
                time2Text.setVisibility(View.INVISIBLE);
            }
            if (murmurShown) {
                murmurSwitcher.stop();
                murmurContainer.setVisibility(View.VISIBLE);
                murmurContainer2.setVisibility(View.INVISIBLE);
                fbIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void logEvent(String category, String action) {
        activity.logEvent(category, action);
    }

    /**
     * Background for the UV button by band, with the same cut-offs as setUvDay.
     */
    private int uvButtonDrawable(int uv) {
        if (uv <= 2) {
            return R.drawable.btn_uv_low;
        } else if (uv <= 5) {
            return R.drawable.btn_uv_moderate;
        } else if (uv <= 7) {
            return R.drawable.btn_uv_high;
        } else if (uv <= 10) {
            return R.drawable.btn_uv_veryhigh;
        } else {
            return R.drawable.btn_uv_extreme;
        }
    }
}
