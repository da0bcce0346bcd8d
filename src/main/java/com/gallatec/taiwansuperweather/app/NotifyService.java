/*
 * Runs the work of a fired notification alarm: it shows a notification for the slot's place at
 * once with an interim body, fetches that place's daily weather, then replaces the notification
 * with the forecast or an error text and re-arms the slot's alarm through
 * NotifyReceiver.scheduleAlarm. showNotification builds the large icon by drawing a weather image
 * centered on a round background and, if the screen is off, briefly turns it on. onHandleWork
 * blocks on a latch until one of the two callbacks has run.
 */
package com.gallatec.taiwansuperweather.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.legacy.content.WakefulBroadcastReceiver;

import app.http.ApiRequest;
import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.ResponseCallback;

import com.gallatec.taiwansuperweather.R;
import com.gallatec.taiwansuperweather.SplashActivity;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyService extends JobIntentService {
  /**
   * requestCode is the notification ID, so a later call for the same slot replaces the earlier
   * notification. icon is a drawable resource ID used as the foreground image.
   */
  private void showNotification(int requestCode, int icon, String county, String township, String body) {
    // The title joins county and township with no separator.
    String title = county + township;

    Intent notificationIntent = new Intent(this, SplashActivity.class);
    notificationIntent.putExtra("county", county);
    notificationIntent.putExtra("township", township);
    // The content intent opens SplashActivity with the place; the per-slot request code keeps the
    // two slots' intents apart, and FLAG_ONE_SHOT lets each be used once.
    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode,
      notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

    androidx.core.app.NotificationCompat.BigTextStyle largeTextStyle = new androidx.core.app.NotificationCompat.BigTextStyle();
    largeTextStyle.setBigContentTitle(title);
    largeTextStyle.setSummaryText(getResources().getString(R.string.app_name));
    largeTextStyle.bigText(body);

    // getColor(int, Theme) exists only from Android M; older versions need the one-argument form.
    int notificationColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
      ? getResources().getColor(R.color.colorPrimary, null)
      : getResources().getColor(R.color.colorPrimary);

    Bitmap bitmapBackground;
    Bitmap bitmapForeground;
    try {
      bitmapBackground = BitmapFactory.decodeResource(getResources(), R.drawable.img_notify_round);
      bitmapForeground = BitmapFactory.decodeResource(getResources(), icon);
    } catch (OutOfMemoryError e) {
      // If decoding runs out of memory, the error is logged and no notification is shown or
      // updated.
      BaseActivity.logException(this, "NotifyService.showNotify", e, true);
      return;
    }

    // decodeResource gives an immutable bitmap and a Canvas needs a mutable one, so the background
    // is copied before drawing.
    Bitmap bitmapResult = bitmapBackground.copy(Bitmap.Config.ARGB_8888, true);
    {
      int fw = bitmapForeground.getWidth(), fh = bitmapForeground.getHeight();
      // The foreground is scaled to about 0.77 of its size and centered: a 100×100 icon on a
      // 130×130 background becomes about 76.9×76.9, placed at left and top of about 26.5.
      float nw = 0.769230769F * fw, nh = 0.769230769F * fh;
      float l = 0.5F * (bitmapResult.getWidth() - nw), t = 0.5F * (bitmapResult.getHeight() - nh);

      Paint paint = new Paint();
      paint.setAntiAlias(true);
      Canvas canvas = new Canvas(bitmapResult);
      canvas.drawBitmap(bitmapForeground, new Rect(0, 0, fw, fh), new RectF(l, t, l + nw, t + nh), paint);
    }

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(getApplicationContext(), "twSuperWeather_daily");
    builder.setSmallIcon(R.drawable.ic_notify);
    builder.setLargeIcon(bitmapResult);
    builder.setColor(notificationColor);
    builder.setTicker(body);
    builder.setContentTitle("每日通知");
    builder.setContentText(title);
    builder.setSubText(body);
    builder.setStyle(largeTextStyle);
    builder.setVisibility(Notification.VISIBILITY_PUBLIC);
    builder.setAutoCancel(true);
    builder.setContentIntent(pendingIntent);
    // The slot's request code is the notification ID, so the forecast replaces the interim
    // notification shown before the request.
    notificationManager.notify(requestCode, builder.build());

    // Must use isScreenOn on android < 20
    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // The screen is woken only when it is off; the one-second timeout on acquire lets the lock
    // lapse without an explicit release.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && !powerManager.isInteractive() ||
      Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && !powerManager.isScreenOn()) {
      final int wakeLockFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
        | PowerManager.ON_AFTER_RELEASE;

      // Turn on the screen for 1 second
      PowerManager.WakeLock wakeLock = powerManager.newWakeLock(wakeLockFlags, NotifyService.class.getSimpleName() + "#My Tag");
      wakeLock.acquire(1000);
    }
  }

  @Override
  protected void onHandleWork(@NonNull final Intent intent) {
    // Missing extras fall back to slot 1 at 00:00 with null place names.
    String county = intent.getStringExtra("county");
    String township = intent.getStringExtra("township");
    int requestCode = intent.getIntExtra("requestCode", 1);
    int hour = intent.getIntExtra("hour", 0);
    int min = intent.getIntExtra("min", 0);

    // This interim notification shows at once, before the request, and is later replaced under the
    // same ID.
    showNotification(requestCode, Weather.unknownWeatherDescriptor.dayIcon, county, township, "資料更新中...");

    String endpoint = String.format(Locale.TAIWAN, "daily_weather_via_town?county=%s&township=%s&platform=Android&ver=%d",
      county, township, 46);
    // The API client is initialised with its base address each time work runs, before the endpoint
    // is sent.
    ApiRequest.init(this, "https://api.forecast.example/");
    // The latch counts one; whichever callback runs counts it down and releases the wait below.
    final CountDownLatch done = new CountDownLatch(1);
    ApiRequest.get(endpoint).send(new ResponseCallback() {
      @Override
      public void onSuccess(HttpRequest request, HttpResult result) {
        int icon;
        String message;
        // A reply that is not a JSON object is shown with the unknown icon and a connection error
        // text.
        if (!result.isJsonObject()) {
          icon = Weather.unknownWeatherDescriptor.dayIcon;
          message = "網路連線錯誤";
        } else {
          JSONObject json = result.getJsonObject();
          try {
            // A missing or mistyped field among these four throws JSONException and falls back to
            // the unknown icon with a load error text; with max 30 and min 22 the message ends "高溫
            // 30° 低溫 22°".
            String desc_short = json.getString("weather_desc_short");
            int max_temp = json.getInt("max_temp");
            int min_temp = json.getInt("min_temp");
            message = String.format(Locale.TAIWAN, "%s 高溫 %d° 低溫 %d°",
              desc_short, max_temp, min_temp);
            icon = json.getInt("weather_desc_code");
            // Codes outside the descriptor table fall back to the unknown image. Otherwise the
            // scheduled hour picks dayIcon for 6–17 and nightIcon for any other hour.
            if (0 <= icon && icon < Weather.weatherDescriptors.length) {
              icon = hour >= 6 && hour < 18 ? Weather.weatherDescriptors[icon].dayIcon : Weather.weatherDescriptors[icon].nightIcon;
            } else icon = Weather.unknownWeatherDescriptor.dayIcon;
          } catch (JSONException e) {
            icon = Weather.unknownWeatherDescriptor.dayIcon;
            message = "資料載入錯誤";
          }
        }
        showNotification(requestCode, icon, county, township, message);
        // The slot's time has passed by now, so scheduleAlarm sets the next alarm for the same
        // time tomorrow, which keeps the daily chain going.
        NotifyReceiver.scheduleAlarm(NotifyService.this, requestCode, hour, min, county, township);
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
        done.countDown();
      }

      @Override
      public void onFailure(HttpRequest request, int httpStatus, String errorMessage, HttpResult result) {
        // On failure the notification shows the unknown icon with a connection error text, and the
        // alarm is still re-armed so one failed request does not end the daily notifications.
        showNotification(requestCode, Weather.unknownWeatherDescriptor.dayIcon, county, township, "無法連線");
        NotifyReceiver.scheduleAlarm(NotifyService.this, requestCode, hour, min, county, township);
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
        done.countDown();
      }
    });
    // The job ends when this returns, and the process may end with it, so this worker thread waits
    // for the reply, which comes on the main thread.
    try {
      done.await();
    } catch (InterruptedException e) {
      // Restores the interrupt flag for the caller; the job then ends without waiting further.
      Thread.currentThread().interrupt();
    }
  }
}
