/*
 * Shows the same 320x180 floating banner in a separate overlay window added through WindowManager,
 * not inside the activity's views, so it needs an overlay permission handled by PermissionHelper.
 * The view moves between three window layouts: a transparent 100x100 placeholder while loading, a
 * full-width bottom strip once content is ready, and full screen while expanded. Four flags track
 * the state. isWindowAdded means the view is in the window manager, and isWindowReady means a load
 * placed it there. isAdReady means content is shown, and isAdExpanded means it is full screen.
 * pause and resume remove and restore the window with the layout these flags select, and a global
 * layout listener closes a shown ad when the orientation leaves portrait.
 */
package com.branelin.mobileads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.branelin.common.util.PermissionHelper;

public class BranelinFloatAdDep implements BranelinView.BannerAdListener,
    BranelinView.FloatAdListener {

  private Activity mActivity;
  private WindowManager mWindowManager;
  private String mAdId;
  private String mAdKeywords;
  private Location mLocation;
  private BranelinView mBranelinView;
  private FloatAdListener mFloatAdListener;
  private WindowManager.LayoutParams mFullScreenLayoutParams;
  private WindowManager.LayoutParams mNormalLayoutParams;
  private WindowManager.LayoutParams mMinLayoutParams;
  private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

  private boolean isWindowAdded;
  private boolean isWindowReady;
  private boolean isAdReady;
  private boolean isAdExpanded;

  public interface FloatAdListener {
    void onFloatAdLoaded(BranelinFloatAdDep fda);

    void onFloatAdCollapsed(BranelinFloatAdDep fda);

    void onFloatAdExpanded(BranelinFloatAdDep fda);

    void onFloatAdShown(BranelinFloatAdDep fda);

    void onFloatAdDismissed(BranelinFloatAdDep fda);

    void onFloatAdClicked(BranelinFloatAdDep fda);

    void onFloatAdPermissionDenied(BranelinFloatAdDep fda);

    void onFloatAdFailed(BranelinFloatAdDep fda, BranelinErrorCode errorCode);
  }

  public BranelinFloatAdDep(final Activity activity, String adId) {
    mActivity = activity;
    mAdId = adId;

    mBranelinView = new BranelinView(mActivity);
    mBranelinView.setBannerAdListener(this);
    mBranelinView.setFloatAdListener(this);
    mBranelinView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    mBranelinView
        .setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    mBranelinView.setId(android.R.id.content);

    mWindowManager = (WindowManager) mActivity
        .getSystemService(Context.WINDOW_SERVICE);

    DisplayMetrics dMetrics = new DisplayMetrics();
    mWindowManager.getDefaultDisplay().getMetrics(dMetrics);
    int screenWidth = dMetrics.widthPixels;
    int screenHeight = dMetrics.heightPixels;
    // The full width at the ad's 320:180 ratio, for example 1080 px wide gives 607.
    int adHeight = screenWidth * 180 / 320;

    mFullScreenLayoutParams = genWindowLayoutParams(screenWidth, screenHeight, 1.0f, Gravity.CENTER);
    mNormalLayoutParams = genWindowLayoutParams(screenWidth, adHeight, 1.0f, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    // An alpha of 0 makes the loading placeholder window invisible while the view still has room
    // to lay out and load.
    mMinLayoutParams = genWindowLayoutParams(100, 100, 0.0f, Gravity.START | Gravity.BOTTOM);

    isWindowAdded = false;
    isWindowReady = false;
    isAdReady = false;
    isAdExpanded = false;

    // The listener is removed in destroy(). isAdReady is true only after content was laid out at
    // normal size, so a rotation during loading does not close anything here. A removed window
    // takes its tree observer with it, so each addView below registers the listener again.
    ViewTreeObserver vto = mBranelinView.getViewTreeObserver();
    // Closes a shown ad once the activity leaves portrait orientation
    mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (isAdReady
            && (mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)) {
          closeAd();
        }
      }
    };
    vto.addOnGlobalLayoutListener(mGlobalLayoutListener);
  }

  /**
   * Overlay windows use TYPE_APPLICATION_OVERLAY from API 26 and TYPE_TOAST below it.
   * FLAG_NOT_FOCUSABLE leaves key input with the activity, and FLAG_NOT_TOUCH_MODAL passes touches
   * outside the window to the windows behind it.
   */
  private WindowManager.LayoutParams genWindowLayoutParams(int width, int height, float alpha, int gravity) {
    WindowManager.LayoutParams res = new WindowManager.LayoutParams();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      res.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    } else {
      res.type = WindowManager.LayoutParams.TYPE_TOAST;
    }

    res.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
    res.gravity = gravity;
    res.width = width;
    res.height = height;
    res.format = PixelFormat.TRANSPARENT;
    res.alpha = alpha;
    return res;
  }

  /**
   * The window is removed only if it is attached, but the dismissal is reported on every call, so
   * two calls report two dismissals.
   */
  public void closeAd() {
    if (mBranelinView == null) {
      throw new IllegalStateException(
          "This BranelinFloatAd has been destroyed.");
    }

    if (isWindowAdded) {
      mWindowManager.removeView(mBranelinView);
    }
    isWindowAdded = false;
    isWindowReady = false;
    isAdReady = false;
    isAdExpanded = false;

    if (mFloatAdListener != null) {
      mFloatAdListener.onFloatAdDismissed(BranelinFloatAdDep.this);
    }
  }

  /**
   * The layout listener is removed before the view is destroyed, using the method name that
   * matches the API level. Once the view is null, every later public entry point either does
   * nothing or throws.
   */
  public void destroy() {
    if (mBranelinView != null && isWindowAdded) {
      mWindowManager.removeView(mBranelinView);
    }
    isWindowAdded = false;
    isWindowReady = false;
    isAdReady = false;

    if (mBranelinView != null) {
      if (mGlobalLayoutListener != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          mBranelinView.getViewTreeObserver().removeOnGlobalLayoutListener(
              mGlobalLayoutListener);
        } else {
          mBranelinView.getViewTreeObserver().removeGlobalOnLayoutListener(
              mGlobalLayoutListener);
        }
      }
      mBranelinView.destroy();
      mBranelinView = null;
    }
  }

  /**
   * If the window is already attached, a new load only shrinks it back to the placeholder.
   * Otherwise it is added once the permission check passes. Without the permission, a request is
   * made and the method returns before any flag is set; a grant calls loadAd again, and a refusal
   * reports onFloatAdPermissionDenied.
   */
  public void loadAd() {
    if (mBranelinView == null) {
      throw new IllegalStateException("This BranelinFloatAd has been destroyed.");
    }

    if (isWindowAdded) {
      mWindowManager.updateViewLayout(mBranelinView, mMinLayoutParams);
    } else {
      if (PermissionHelper.checkSelfPermission(mActivity, 21)) {
        mWindowManager.addView(mBranelinView, mMinLayoutParams);
        mBranelinView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
      } else {
        // Loading is retried once the overlay permission has been granted
        PermissionHelper.requestPermission(mActivity, 21, new PermissionHelper.OnPermissionsResultListener(){

          @Override
          public void onRequestPermissionsResult(boolean granted) {
            if(granted){
              loadAd();
            } else if (mFloatAdListener != null) {
              mFloatAdListener.onFloatAdPermissionDenied(BranelinFloatAdDep.this);
            }
          }
        });
        return;
      }
    }
    // isAdReady is cleared here so that the layout listener ignores rotation until the new content
    // is ready.
    isWindowAdded = true;
    isWindowReady = true;
    isAdReady = false;
    isAdExpanded = false;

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
  }

  // Forwards activity results to PermissionHelper
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    return PermissionHelper.onActivityResult(mActivity, requestCode, resultCode, data);
  }

  // Forwards permission results to PermissionHelper
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
    PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Only a window placed by loadAd is removed. isWindowReady stays set, which is how resume knows
   * to put it back.
   */
  public void pause() {
    if (mBranelinView != null) {
      if (isWindowReady && isWindowAdded) {
        mWindowManager.removeView(mBranelinView);
        isWindowAdded = false;
      }
    }
  }

  /**
   * The restored layout follows the flags: isAdReady true with isAdExpanded false gives the bottom
   * strip, true with true gives full screen, and false gives the placeholder. If the permission
   * was lost meanwhile, a denial is reported and the window stays off.
   */
  public void resume() {
    if (mBranelinView != null) {
      if (isWindowReady && !isWindowAdded) {
        if (PermissionHelper.checkSelfPermission(mActivity, 21)) {
          mWindowManager.addView(mBranelinView,
              isAdReady ? (isAdExpanded ? mFullScreenLayoutParams : mNormalLayoutParams)
                  : mMinLayoutParams);
          mBranelinView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
          isWindowAdded = true;
        } else if (mFloatAdListener != null) {
          mFloatAdListener.onFloatAdPermissionDenied(BranelinFloatAdDep.this);
        }
      }
    }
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

  /**
   * Loaded and shown are both reported even while paused. In that case the window is not resized
   * and isAdReady stays false, so resume restores the placeholder.
   */
  @Override
  public void onBannerLoaded(BranelinView banner) {
    if (mFloatAdListener != null) {
      mFloatAdListener.onFloatAdLoaded(BranelinFloatAdDep.this);
    }

    if (mBranelinView != null && isWindowAdded && isWindowReady) {
      mWindowManager.updateViewLayout(mBranelinView, mNormalLayoutParams);
      isAdReady = true;
    }

    if (mFloatAdListener != null) {
      mFloatAdListener.onFloatAdShown(BranelinFloatAdDep.this);
    }
  }

  @Override
  public void onBannerFailed(BranelinView banner, BranelinErrorCode errorCode) {
    // The window shrinks to the placeholder only if it is attached, but isAdReady is cleared in
    // every case.
    if (mBranelinView != null && isWindowAdded && isWindowReady) {
      mWindowManager.updateViewLayout(mBranelinView, mMinLayoutParams);
      isAdReady = false;
    }
    isAdReady = false;
    if (mFloatAdListener != null) {
      mFloatAdListener.onFloatAdFailed(BranelinFloatAdDep.this, errorCode);
    }
  }

  @Override
  public void onBannerClicked(BranelinView banner) {
    if (mFloatAdListener != null) {
      mFloatAdListener.onFloatAdClicked(BranelinFloatAdDep.this);
    }
  }

  /**
   * isAdExpanded changes only while the window is attached, so an expansion during pause is not
   * restored as full screen.
   */
  @Override
  public void onBannerExpanded(BranelinView banner) {
    // update layout
    if (mBranelinView != null && isWindowAdded && isWindowReady) {
      mWindowManager.updateViewLayout(mBranelinView, mFullScreenLayoutParams);
      isAdExpanded = true;
    }
    if (mFloatAdListener != null) {
      mFloatAdListener.onFloatAdExpanded(BranelinFloatAdDep.this);
    }
  }

  @Override
  public void onBannerCollapsed(BranelinView banner) {
    // Collapsing returns to the bottom strip, which resume also picks from here on because
    // isAdExpanded is cleared.
    if (mBranelinView != null && isWindowAdded && isWindowReady) {
      mWindowManager.updateViewLayout(mBranelinView, mNormalLayoutParams);
      isAdExpanded = false;
    }
    if (mFloatAdListener != null) {
      mFloatAdListener.onFloatAdCollapsed(BranelinFloatAdDep.this);
    }
  }

  @Override
  public void onFloatAdContentReady(BranelinView fad) {
    // Orientation is checked once when content arrives: landscape closes at once, while later
    // rotations are handled by the layout listener.
    if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      if (mBranelinView != null && isWindowAdded && isWindowReady) {
        mWindowManager.updateViewLayout(mBranelinView, mNormalLayoutParams);
        isAdReady = true;
      }
      if (mFloatAdListener != null) {
        mFloatAdListener.onFloatAdShown(BranelinFloatAdDep.this);
      }
    } else {
      closeAd();
    }
  }

  /**
   * Exit from the content always closes and reports a dismissal, whatever the window state.
   */
  @Override
  public void onFloatAdExit(BranelinView fad) {
    closeAd();
  }
}
