/*
 * Shows a 320x180 banner as a floating strip over the bottom of the activity by adding one
 * BranelinView as a child of the android.R.id.content frame. loadAd places the view on top at a
 * 1x1 size and asks it to load. The view's banner and float callbacks then resize it to the
 * full-width bottom strip or close it. The strip callbacks first check that the view is still the
 * topmost child (one CloseableLayout above it is allowed) and that the screen is portrait, and
 * close the ad otherwise. After destroy, both closeAd and loadAd throw.
 */
package com.branelin.mobileads;

import android.app.Activity;
import android.content.res.Configuration;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.branelin.common.CloseableLayout;
import com.branelin.common.util.PermissionHelper;

public class BranelinFloatAd implements BranelinView.BannerAdListener,
    BranelinView.FloatAdListener {

  private Activity mActivity;
  private FrameLayout mContentView;
  private String mAdId;
  private String mAdKeywords;
  private Location mLocation;
  private BranelinView mBranelinView;
  private FloatAdListener mFloatAdListener;
  private FrameLayout.LayoutParams mFullScreenLayoutParams;
  private FrameLayout.LayoutParams mNormalLayoutParams;
  private FrameLayout.LayoutParams mMinLayoutParams;

  /**
   * Set when loadAd starts a request and cleared by closeAd and destroy, so a load produces at
   * most one onFloatAdDismissed, even when several callbacks close it.
   */
  private boolean isAdReady;

  public interface FloatAdListener {
    void onFloatAdLoaded(BranelinFloatAd fad);

    void onFloatAdCollapsed(BranelinFloatAd fad);

    void onFloatAdExpanded(BranelinFloatAd fad);

    void onFloatAdShown(BranelinFloatAd fad);

    void onFloatAdDismissed(BranelinFloatAd fad);

    void onFloatAdClicked(BranelinFloatAd fad);

    void onFloatAdFailed(BranelinFloatAd fad, BranelinErrorCode errorCode);
  }

  public BranelinFloatAd(final Activity activity, String adId) {
    mActivity = activity;
    mContentView = null;
    mAdId = adId;

    mBranelinView = new BranelinView(mActivity);
    mBranelinView.setBannerAdListener(this);
    mBranelinView.setFloatAdListener(this);
    mBranelinView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    mBranelinView
        .setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
    int screenWidth = dm.widthPixels;
    // The full width at the ad's 320:180 ratio: a width of 1080 gives a height of 607.
    int adHeight = screenWidth * 180 / 320;
    mFullScreenLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    mNormalLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adHeight);
    mNormalLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    // A 1x1 size keeps the view attached and loading while it covers almost nothing.
    mMinLayoutParams = new FrameLayout.LayoutParams(1, 1);
    mMinLayoutParams.gravity = Gravity.START | Gravity.BOTTOM;

    isAdReady = false;
  }

  /**
   * The content frame is looked up on first use and cached, so every later lookup sees the same
   * FrameLayout.
   */
  private FrameLayout getContentView() {
    if (mContentView == null) {
      mContentView = (FrameLayout) mActivity.getWindow().getDecorView()
          .findViewById(android.R.id.content);
    }
    return mContentView;
  }

  /**
   * Children [app, ad, closeable] give true and [ad, app] give false; an empty content frame gives
   * a null top view and false.
   */
  private boolean isAdViewOnTop() {
    if (mBranelinView == null) {
      return false;
    }

    FrameLayout contentView = getContentView();
    View topView = (contentView.getChildCount() == 0) ? null : contentView.getChildAt(
        contentView.getChildCount() - 1);
    // A CloseableLayout on top is skipped so the view beneath it is checked
    if ((topView instanceof CloseableLayout) && topView != null
        && contentView.getChildCount() > 1) {
      topView = contentView.getChildAt(contentView.getChildCount() - 2);
    }

    return mBranelinView.equals(topView);
  }

  private boolean isPortrait() {
    return mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
  }

  /**
   * Re-adding the view as the last child is what puts it above the app's other children, and
   * removing it from any parent first avoids adding a view that already has a parent. It returns
   * false only after destroy.
   */
  private boolean prepareAdView() {
    if (mBranelinView == null) {
      return false;
    }
    if (isAdViewOnTop()) {
      mBranelinView.setLayoutParams(mMinLayoutParams);
    } else {
      removeAdView();

      getContentView().addView(mBranelinView, mMinLayoutParams);
    }
    return true;
  }

  private void removeAdView() {
    ViewParent vp = mBranelinView.getParent();
    if (vp != null) {
      ViewGroup vg = (ViewGroup) vp;
      vg.removeView(mBranelinView);
    }
  }

  /**
   * The dismissal is reported only while isAdReady is set, so closing an ad that was already
   * closed notifies nobody.
   */
  public void closeAd() {
    if (mBranelinView == null) {
      throw new IllegalStateException("This BranelinFloatAd has been destroyed.");
    }

    if (mFloatAdListener != null && isAdReady) {
      mFloatAdListener.onFloatAdDismissed(BranelinFloatAd.this);
    }

    isAdReady = false;
    removeAdView();
  }

  public void destroy() {
    if (mBranelinView != null) {
      removeAdView();
      mBranelinView.destroy();
      mBranelinView = null;
    }

    isAdReady = false;
  }

  /**
   * isAdReady is set before the request so that a closeAd from any callback of this load reports
   * the dismissal. Auto-refresh is off, so each call shows one banner.
   */
  public void loadAd() {
    if (prepareAdView()) {
      isAdReady = true;
      mBranelinView.setAdBannerId(mAdId);
      mBranelinView.setAdBannerSize("320x180");
      if (mAdKeywords != null) {
        mBranelinView.setKeywords(mAdKeywords);
      }
      if (mLocation != null) {
        mBranelinView.setLocation(mLocation);
      }
      mBranelinView.setAutorefreshEnabled(false);
      mBranelinView.loadAd();
    } else {
      throw new IllegalStateException("This BranelinFloatAd has been destroyed.");
    }
  }

  // Forwards permission results to PermissionHelper
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
    PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  public void setFloatAdListener(FloatAdListener listener) {
    mFloatAdListener = listener;
  }

  public void setKeywords(String keywords) {
    mAdKeywords = keywords;
  }

  public void setLocation(Location location) {
    mLocation = location;
  }

  @Override
  public void onBannerLoaded(BranelinView banner) {
    // The strip is shown only if nothing has been stacked above the view during loading and the
    // device is in portrait; otherwise the load ends as a dismissal.
    if (isAdViewOnTop() && isPortrait()) {
      // float ad view is on top and orientation is portrait
      // can show banner ad directly
      mBranelinView.setLayoutParams(mNormalLayoutParams);
      if (mFloatAdListener != null) {
        mFloatAdListener.onFloatAdLoaded(BranelinFloatAd.this);
      }
    } else {
      // float ad is not on the top
      // or it's in landscape mode
      closeAd();
    }
  }

  @Override
  public void onBannerFailed(BranelinView banner, BranelinErrorCode errorCode) {
    // The view shrinks back but stays attached and isAdReady stays set, so a later closeAd still
    // reports a dismissal.
    if (isAdViewOnTop()) {
      mBranelinView.setLayoutParams(mMinLayoutParams);
    }
    if (mFloatAdListener != null) {
      mFloatAdListener.onFloatAdFailed(BranelinFloatAd.this, errorCode);
    }
  }

  @Override
  public void onBannerClicked(BranelinView banner) {
    if (mFloatAdListener != null) {
      mFloatAdListener.onFloatAdClicked(BranelinFloatAd.this);
    }
  }

  @Override
  public void onBannerExpanded(BranelinView banner) {
    // Unlike collapse, expansion does not change the layout params; the view keeps the size it
    // already has.
    if (isAdViewOnTop() && isPortrait()) {
      if (mFloatAdListener != null) {
        mFloatAdListener.onFloatAdExpanded(BranelinFloatAd.this);
      }
    } else {
      closeAd();
    }
  }

  @Override
  public void onBannerCollapsed(BranelinView banner) {
    if (isAdViewOnTop() && isPortrait()) {
      mBranelinView.setLayoutParams(mNormalLayoutParams);
      if (mFloatAdListener != null) {
        mFloatAdListener.onFloatAdCollapsed(BranelinFloatAd.this);
      }
    } else {
      closeAd();
    }
  }

  @Override
  public void onFloatAdContentReady(BranelinView fab) {
    if (isAdViewOnTop() && isPortrait()) {
      // float ad view is on top and orientation is portrait
      // can show banner ad directly
      mBranelinView.setLayoutParams(mNormalLayoutParams);
      if (mFloatAdListener != null) {
        mFloatAdListener.onFloatAdShown(BranelinFloatAd.this);
      }
    } else {
      // float ad is not on the top
      // or it's in landscape mode
      closeAd();
    }
  }

  @Override
  public void onFloatAdExit(BranelinView fab) {
    // Exit from the content always closes, without the top-view or orientation checks.
    closeAd();
  }
}
