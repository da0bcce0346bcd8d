/*
 * Runs the launch checks one after another and then opens the right screen; each step calls the
 * next from its callback, so there is no shared loop. The order is: airplane-mode warning, Google
 * Play services check, location settings, location permissions and service start, a server version
 * check, then the phone-state permission and registration task, and finally toNextActivity. A
 * failed location or permission step skips ahead to checkVersion instead of stopping. Dialogs
 * offer retry, which re-runs the same step, or close, which finishes the activity. State passed
 * onward lives in GlobalVariable and the default SharedPreferences.
 */
package com.gallatec.taiwansuperweather;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.gallatec.taiwansuperweather.adapter.AirplaneModeUtil;
import com.gallatec.taiwansuperweather.adapter.StatusCallback;
import com.gallatec.taiwansuperweather.alarm.AlarmScheduler;
import com.gallatec.taiwansuperweather.app.BaseActivity;
import com.gallatec.taiwansuperweather.app.Channel;
import com.gallatec.taiwansuperweather.app.FullscreenActivity;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.LocalLocationService;
import com.gallatec.taiwansuperweather.app.NotifyReceiver;
import app.http.ApiRequest;
import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.ResponseCallback;
import app.location.LocationChecker;
import app.permission.PermissionHelper2;

import java.util.Locale;

import org.json.JSONException;

public class SplashActivity extends FullscreenActivity {
  private void checkGooglePlayService() {
    Log.w("telratix", "checkGooglePlayService");
    LocationChecker.checkPlayServices(this, 17, new LocationChecker.ResultCallback() {
      @Override
      public void onPlayServicesResult(boolean success) {
        // On success the chain moves on to location settings; otherwise a dialog offers a retry
        // that re-runs this whole check, or closing the activity.
        if (success) {
          checkLocationSetting();
        } else {
          AlertDialog.Builder builder = createAlertDialog("啟動錯誤", "無法取得 Google Play Service。");
          builder.setPositiveButton("重試", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              checkGooglePlayService();
            }
          });
          builder.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          });
          builder.show();
        }
      }
    });
  }

  private void checkLocatePermissions() {
    Log.w("telratix", "checkLocatePermissions");
    PermissionHelper2.requestPermissions(this, 34, new PermissionHelper2.PermissionCallback() {
      @Override
      public void onGranted() {
        startLocationService();
      }

      @Override
      public void onDenied() {
        checkVersion();
      }

      @Override
      public String getRationale() {
        return "必須允許定位權限，才能獲得目前位置的天氣資訊。\n\n我們不會儲存任何使用者隱私資料。";
      }
    }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  /**
   * onStatus only logs; the chain goes on from onResult, to the permission request when settings
   * are satisfied and straight to checkVersion when not, so the location service is never started
   * in the second case. onFailure only logs the exception.
   */
  private void checkLocationSetting() {
    Log.w("telratix", "checkLocationSetting");
    LocationChecker.checkLocationSettings(this, 18, new LocationChecker.LocationCallback2() {
      @Override
      public void onStatus(String status, String detail) {
        logEvent(status, detail);
      }

      @Override
      public void onResult(boolean success, String status) {
        if (success) {
          checkLocatePermissions();
        } else {
          checkVersion();
        }
      }

      @Override
      public void onFailure(String message, Throwable e) {
        BaseActivity.logException(SplashActivity.this, message, e, false);
      }
    });
  }

  private void checkVersion() {
    Log.w("telratix", "checkVersion");
    // In airplane mode the network call is skipped and so is registerGcm; the app goes straight to
    // the next screen with the data it already has.
    if (AirplaneModeUtil.isAirplaneModeOn(this)) {
      toNextActivity();
      return;
    }
    // ApiRequest.init runs on every call, including each retry from the error dialog, before the
    // request is built.
    ApiRequest.init(this, "https://api.superweather.tw/");
    ApiRequest.get("version?os=android").send(new ResponseCallback() {
      private void showConnectionError() {
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices check isFinishing
        // alone. If the activity is going away, a toast replaces the dialog, because a dialog
        // cannot be shown on a finished window.
        if (!isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed())) {
          AlertDialog.Builder builder = createAlertDialog("網路連線錯誤", "無法取得最新的天氣資訊。是否繼續使用？");
          builder.setPositiveButton("繼續", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              proceed();
            }
          });
          builder.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          });
          builder.setNeutralButton("重試", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              checkVersion();
            }
          });
          builder.show();
        } else {
          showToast("連線失敗，請檢查網路連線。");
        }
      }

      // The only way past a successful or user-accepted version check: it continues to the
      // phone-state permission step.
      private void proceed() {
        registerGcm();
      }

      @Override
      public void onSuccess(HttpRequest httpRequest, HttpResult httpResult) {
        // A body that is not a JSON object counts as a connection failure, so the user gets the
        // same retry dialog as for a network error.
        if (!httpResult.isJsonObject()) {
          showConnectionError();
          return;
        }
        try {
          // The server reports a newer version than this build (46): ask the user to update
          if (46 < httpResult.getJsonObject().getInt("version")) {
            // The update dialog has only the update button and this path returns without proceed,
            // so the app does not move on. For example a reported version of 47 stops here, while
            // 46 or lower calls proceed.
            AlertDialog.Builder builder = createAlertDialog("發現新版本", "為了最佳的使用體驗，請更新至最新版本");
            builder.setNeutralButton("更新", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the store page for this app's own package name, taken at run time from
                // getPackageName.
                intent.setData(Uri.parse(String.format(Locale.TAIWAN, "market://details?id=%s", getPackageName())));
                startActivity(intent);
              }
            });
            builder.show();
            return;
          }
          proceed();
          return;
        } catch (JSONException e) {
          logError("version?os=android, result=" + httpResult.getData(), e, false);
          showConnectionError();
          return;
        }
      }

      @Override
      public void onFailure(HttpRequest httpRequest, int code, String message, HttpResult httpResult) {
        showConnectionError();
      }
    });
  }

  /**
   * Sets GlobalVariable.locationStatus to 4 when hasPermissions reports false for the two location
   * permissions. Otherwise it sets 1 and starts LocalLocationService. Both branches continue to
   * checkVersion, so a denied permission never blocks launch.
   */
  private void startLocationService() {
    Log.w("telratix", "startLocationService");
    if (!PermissionHelper2.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
      GlobalVariable.locationStatus = 4;
    } else {
      GlobalVariable.locationStatus = 1;
      startService(new Intent(this, LocalLocationService.class));
    }
    checkVersion();
  }

  private void startCheckingProcess() {
    Log.w("telratix", "startCheckingProcess");
    // Continue skips the airplane check and goes on to Play services, while retry re-runs this
    // method so the mode is checked again.
    if (AirplaneModeUtil.isAirplaneModeOn(this)) {
      AlertDialog.Builder builder = createAlertDialog("飛航模式中", "偵測到您已開啟飛航模式，在此模式下將無法取得最新的天氣資訊。是否繼續使用？");
      builder.setPositiveButton("繼續", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          checkGooglePlayService();
        }
      });
      builder.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }
      });
      builder.setNeutralButton("重試", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          startCheckingProcess();
        }
      });
      builder.show();
      return;
    }
    checkGooglePlayService();
  }

  /**
   * Reached from checkVersion in airplane mode and from every branch of registerGcm. The index,
   * data and alarm calls run at once on the caller's thread. The screen choice is posted to the
   * activity's handler with zero delay, so it runs after the current callback returns rather than
   * inside it.
   */
  public void toNextActivity() {
    Log.w("telratix", "toNextActivity");
    GlobalVariable.bitmapLoader.loadIndex();
    GlobalVariable.loadData(this);
    NotifyReceiver.scheduleAlarms(this, GlobalVariable.getConfigStore());
    this.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Log.e("telratix", "toNextActivity -- post");
        Intent intent = getIntent();
        // Without a saved config the tutorial always opens. With one, notification extras (serial
        // and date) win, then articleId, then a tutorial version of 1 opens MainActivity, and
        // anything else reopens the tutorial. For example, with a config and only an articleId
        // extra, ArticleActivity opens.
        Class<?> cls = GlobalVariable.hasConfig(SplashActivity.this) ? (intent.hasExtra("serial") && intent.hasExtra("date"))
            ? AlertFromNotifyActivity.class
            : intent.hasExtra("articleId")
            ? ArticleActivity.class
            : PreferenceManager.getDefaultSharedPreferences(SplashActivity.this).getInt("key_tutorial_version", 0) == 1
            ? MainActivity.class
            : TutorialActivity.class
            : TutorialActivity.class;
        Intent newIntent = new Intent(SplashActivity.this, cls);
        Bundle extras = intent.getExtras();
        // All launch extras are copied so the next screen gets the notification or article
        // identifiers it was opened for.
        if (extras != null && !extras.isEmpty()) {
          newIntent.putExtras(extras);
        }
        startActivity(newIntent);
        finish();
      }
    }, 0L);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.e("telratix", "onActivityResult, requestCode=" + requestCode);
    // LocationChecker handles the settings-dialog result first; the base class sees the result
    // only when the helper returns false.
    if (!LocationChecker.onActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.e("telratix", "onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
  }

  @Override
  protected void onPause() {
    // Runs on every pause and uses the application context, which outlives this activity.
    AlarmScheduler.scheduleReceiver(getApplicationContext(), null);
    super.onPause();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The check chain starts here, after onCreate has set the splash layout, so its dialogs appear
    // over that layout.
    startCheckingProcess();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Log.e("telratix", "onRequestPermissionsResult, requestCode=" + requestCode);
    // Permission results go to PermissionHelper2 first, and its callbacks drive the chain;
    // unclaimed results go to the base class.
    if (!PermissionHelper2.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onResume() {
    Log.e("telratix", "onResume");
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  private void showToast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  public void registerGcm() {
    Log.w("telratix", "registerGcm");
    if (!AirplaneModeUtil.isAirplaneModeOn(this)) {
      // Every outcome ends in toNextActivity. On grant that happens after the settings task
      // reports, whatever its status; on denial or in airplane mode it happens at once.
      PermissionHelper2.requestPermissions(this, 33, new PermissionHelper2.PermissionCallback() {
        @Override
        public void onGranted() {
          Channel.loadSubscriptions(SplashActivity.this);
          new SettingsActivity.SettingsPermissionTask(SplashActivity.this, new StatusCallback() {
            @Override
            public void onStatus(boolean status) {
              Log.i("telratixMsg(GCM)", "(SplashActivity) GCM Registration: " + (status ? "success" : "fail"));
              toNextActivity();
            }
          }).execute();
        }

        @Override
        public void onDenied() {
          toNextActivity();
        }

        @Override
        public String getRationale() {
          return "必須取得裝置識別碼，才能在發生天氣警特報時通知您。\n\n我們不會傳送任何使用者隱私資訊。";
        }
      }, Manifest.permission.READ_PHONE_STATE);
    } else {
      toNextActivity();
    }
  }

  /**
   * Gives every dialog on this screen the same title and message layout. The dismiss listener does
   * nothing, so closing a dialog by other means leaves the chain waiting until a button or back is
   * pressed.
   */
  private AlertDialog.Builder createAlertDialog(String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
      }
    });
    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back key closes the whole screen
        if (keyCode != KeyEvent.KEYCODE_BACK) {
          // Other keys return false so the dialog handles them as usual.
          return false;
        }
        finish();
        return true;
      }
    });
    return builder;
  }
}
