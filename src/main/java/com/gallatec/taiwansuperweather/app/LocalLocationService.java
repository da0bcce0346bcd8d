/*
 * Runs as a service that finds the device's location with the fused provider. It writes each fix
 * to GlobalVariable.currentLocationData and hands it once to every listener queued through
 * addListener. onStartCommand checks the location settings, then the permission, then takes the
 * last known location, and after that requestLocation starts live updates. A fix past
 * locatingDeadline, unavailability, or the handler timeout calls stopLocating, which removes the
 * updates and stops the service. GlobalVariable.locationStatus is the shared state that gates each
 * step and is also read by isLocating.
 */
package com.gallatec.taiwansuperweather.app;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.gallatec.taiwansuperweather.R;
import app.permission.PermissionHelper2;
import telratix.util.log.EventLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LocalLocationService extends Service {
  /**
   * The request expires at 30 + 10 = 40 s, which is 10 s after locatingDeadline. That leaves room
   * for one more update at the 10 s interval after the deadline passes; the window ends at the
   * expiration if no fix ends it first.
   */
  public static final long expirationMillis = TimeUnit.SECONDS.toMillis(30);
  /**
   * Updates come every 10 s but may arrive as often as every 3 s.
   */
  public static final long intervalMillis = TimeUnit.SECONDS.toMillis(10);
  public static final long fastestIntervalMillis = TimeUnit.SECONDS.toMillis(3);
  private FusedLocationProviderClient locationClient;
  private LocationRequest locationRequest;
  private LocationCallback locationCallback;
  private SimpleDateFormat dateFormat;
  /**
   * -1 means no window is active. Otherwise it holds the wall-clock time after which a fix ends
   * locating.
   */
  private long locatingDeadline = -1;
  /**
   * Bound to the main looper. It holds at most the one pending timeout that requestLocation posts.
   */
  private Handler handler;

  /**
   * Stops this service through an explicit intent, which has the same effect as stopSelf.
   */
  private void stopThisService() {
    Intent intent = new Intent(this, LocalLocationService.class);
    stopService(intent);
  }

  /**
   * Updates are removed and the status reset to 0 only while running or unavailable (status 1 or
   * 3), also once the deadline has passed. In every case the deadline is cleared and the service
   * stops.
   */
  private void stopLocating() {
    if (GlobalVariable.locationStatus == 1 || GlobalVariable.locationStatus == 3) {
      EventLog.logError("sampleGPS", "stop locating");
      if (locationCallback != null) {
        locationClient.removeLocationUpdates(locationCallback);
      }
      // idle
      GlobalVariable.locationStatus = 0;
    }
    locatingDeadline = -1;
    handler.removeCallbacksAndMessages(null);
    stopThisService();
  }

  public interface LocationListener {
    void onLocationReady(Location location);
  }

  /**
   * Static, so it is shared by all instances, and guarded by its own lock. Each listener receives
   * exactly one fix, and then the list is cleared.
   */
  private static final ArrayList<LocationListener> pendingListeners = new ArrayList<>();

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; the service is only started.
    return null;
  }

  @Override
  public void onCreate() {
    // The notification is posted before anything else, and again in onStartCommand, so the service
    // is foreground on every start path.
    startForegroundNotification();
    handler = new Handler(getMainLooper());
  }
  @Override
  public void onDestroy() {
    EventLog.logError("sampleGPS", "service onDestroy");
    // Removes the updates if locating is still active when the service is destroyed.
    stopLocating();
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForegroundNotification();
    if (!EventLog.isInitialized()) EventLog.init(this);
    EventLog.logError("sampleGPS", "service onStartCommand");
    // A second start during an active window only logs the deadline and does not begin a new
    // check.
    if (isLocating()) {
      if (dateFormat == null) dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.TAIWAN);
      EventLog.logError("sampleGPS", "already locating, skip. (exp: "+dateFormat.format(new Date(locatingDeadline))+")");
      return super.onStartCommand(intent, flags, startId);
    }
    // idle
    GlobalVariable.locationStatus = 0;
    if (locationClient == null) {
      locationClient = LocationServices.getFusedLocationProviderClient(this);
    }
    // Built once and reused: 10 s interval, 3 s fastest interval, low power, expiring after 30 +
    // 10 = 40 s.
    if (locationRequest == null) {
      locationRequest = LocationRequest.create()
          .setInterval(intervalMillis)
          .setFastestInterval(fastestIntervalMillis)
          .setExpirationDuration(expirationMillis + intervalMillis)
          .setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }
    // The settings check uses a separate no-power request rather than locationRequest.
    final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
        .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_NO_POWER));
    SettingsClient client = LocationServices.getSettingsClient(this);
    Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
    task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
      @Override
      public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
        // The permission is checked only after the settings pass. Status 4 with stopLocating
        // leaves the status at 4, because only 1 and 3 are reset.
        if (!PermissionHelper2.hasPermissions(LocalLocationService.this,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)) {
          // no permission
          GlobalVariable.locationStatus = 4;
          broadcastMessage("請允許定位權限，以獲得最新的天氣資訊");
          stopLocating();
        } else {
          // The cached fix can reach listeners at once. onComplete runs whether that lookup
          // succeeds or fails, so live updates always follow.
          locationClient.getLastLocation()
              .addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                  EventLog.logError("sampleGPS", "located (last known): " + location);
                  // Returns without storing the fix. onComplete still calls requestLocation
                  // afterwards.
                  if (GlobalVariable.currentLocationData == null) {
                    EventLog.logError("sampleGPS", "must load GlobalVariable first");
                    return;
                  }
                  if (location != null) {
                    GlobalVariable.currentLocationData.location = location;
                    synchronized (pendingListeners) {
                      if (pendingListeners.size() > 0) {
                        for (LocationListener listener : pendingListeners) {
                          listener.onLocationReady(GlobalVariable.currentLocationData.location);
                        }
                        pendingListeners.clear();
                      }
                    }
                  }
                }
              }).addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> locationTask) {
                  requestLocation();
                }
              });
        }
      }
    });
    task.addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(@NonNull Exception e) {
        // The settings failure's status code picks the stored status and the message broadcast to
        // the app.
        int statusCode = ((ApiException) e).getStatusCode();
        switch (statusCode) {
          case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
            // location settings need to be turned on
            GlobalVariable.locationStatus = 2;
            broadcastMessage("請開啟定位服務，以獲得最新的天氣資訊");
            break;
          case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
            // not available
            GlobalVariable.locationStatus = 3;
            broadcastMessage("此裝置不支援定位服務");
            break;
          default:
            // unknown error
            GlobalVariable.locationStatus = 255;
            broadcastMessage("未知的錯誤");
            break;
        }
        // Statuses 2, 255 and (from the permission branch) 4 are not 1 or 3, so stopLocating keeps
        // them. It only clears the deadline and stops the service.
        stopLocating();
      }
    });
    // An existing deadline is kept. requestLocation replaces it when updates actually begin.
    if (locatingDeadline < 0) {
      locatingDeadline = System.currentTimeMillis() + expirationMillis;
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void startForegroundNotification() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "twSuperWeather_service");
      builder.setSmallIcon(R.drawable.ic_det_tw_24dp);
      builder.setContentTitle("定位服務");
      builder.setContentText("定位中");
      Notification notification = builder.build();
      // On API 26 and later, the service is made foreground with a fixed notification id on the
      // channel id given above.
      startForeground(11222015, notification);
    }
  }

  /**
   * Starts live updates only from idle (status 0), so a status of 2, 3, 4 or 255 makes this call
   * do nothing.
   */
  private void requestLocation() {
    if (!PermissionHelper2.hasPermissions(this,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION)) {
      // no permission
      GlobalVariable.locationStatus = 4;
      return;
    }
    // only start from idle
    if (GlobalVariable.locationStatus != 0) return;
    // running
    GlobalVariable.locationStatus = 1;
    // For example, starting at t = 0 gives a deadline at 30 s. A fix at 12 s is stored and
    // locating continues; a fix at 32 s is stored and then ends it.
    locatingDeadline = System.currentTimeMillis() + expirationMillis;
    EventLog.logError("sampleGPS", "start locating...");
    // Created once and reused, so that removeLocationUpdates in stopLocating removes the same
    // callback that was registered.
    if (locationCallback == null) {
      locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability availability) {
          // When status is 3, stopLocating still counts the window as active and removes the
          // updates.
          if (availability.isLocationAvailable()) {
            GlobalVariable.locationStatus = 1;
          } else {
            GlobalVariable.locationStatus = 3;
            stopLocating();
          }
        }

        @Override
        public void onLocationResult(final LocationResult locationResult) {
          EventLog.logError("sampleGPS", "located: " + locationResult.getLastLocation());
          if (GlobalVariable.currentLocationData == null) {
            EventLog.logError("sampleGPS", "must load GlobalVariable first");
            stopLocating();
            stopSelf();
            return;
          }
          // update till failed or expired
          if (locationResult.getLastLocation() == null) return;
          // fetchTime records when the fix arrived, not the time of the fix itself.
          GlobalVariable.currentLocationData.location = locationResult.getLastLocation();
          GlobalVariable.currentLocationData.fetchTime = new Date();
          synchronized (pendingListeners) {
            if (pendingListeners.size() > 0) {
              for (LocationListener listener : pendingListeners) {
                listener.onLocationReady(GlobalVariable.currentLocationData.location);
              }
              pendingListeners.clear();
            }
          }
          // The deadline is checked when a fix arrives. Without fixes, the window ends when the
          // request expires.
          if (System.currentTimeMillis() >= locatingDeadline) {
            EventLog.logError("sampleGPS", "service time up");
            stopLocating();
            stopSelf();
          }
        }
      };
    }
    locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    // A new window replaces the request, so an earlier window's end is dropped.
    handler.removeCallbacksAndMessages(null);
    // The fallback stop at 40 s, after the request has expired, in case no fix arrives past the
    // deadline.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        stopLocating();
      }
    }, expirationMillis + intervalMillis);
  }

  /**
   * Queues a one-shot listener. It is called with the next fix, whether from the last known
   * location or from live updates.
   */
  public static void addListener(LocationListener listener) {
    synchronized (pendingListeners) {
      pendingListeners.add(listener);
    }
  }

  /**
   * Sends the user-facing text as "extra_message" in a broadcast limited to this app's package.
   */
  private void broadcastMessage(String message) {
    Intent intent = new Intent("taiwansuperweather.LocalLocationService.intent.action.OnResult").setPackage(getPackageName());
    intent.putExtra("extra_message", message);
    sendBroadcast(intent);
  }

  /**
   * Status 3 counts as locating, as it does in stopLocating, which removes updates after
   * unavailability is reported.
   */
  public boolean isLocating() {
    // running or not available, and not yet expired
    return ((GlobalVariable.locationStatus == 1) || (GlobalVariable.locationStatus == 3))
        && (locatingDeadline > System.currentTimeMillis());
  }
}
