/*
 * Holds the app's process-wide weather state in static fields and stores it in three private
 * files: "loc" for the township list, "cfg" through WidgetSettings, and "dat" for serialized
 * weather objects. loadData relies on townships already existing, and onCreate creates it, along
 * with currentLocationData and bitmapLoader. loadData reads loc, then cfg, then dat, and starts
 * icon loads at the end. saveData writes the same three files in the same layouts. The index-based
 * accessors treat -1 as the current-location entry and any other value as a position in townships.
 */
package com.gallatec.taiwansuperweather.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.comscore.UsagePropertiesAutoUpdateMode;
import com.crashlytics.android.Crashlytics;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.gallatec.taiwansuperweather.ErrorReportActivity;
import com.gallatec.taiwansuperweather.WeatherClockWidget;
import com.gallatec.taiwansuperweather.adapter.NotificationChannels;
import com.gallatec.taiwansuperweather.alarm.AlarmScheduler;
import app.images.BitmapLoader;
import app.http.ApiRequest;
import telratix.util.log.EventLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;

public class GlobalVariable extends Application {
  /**
   * -1 selects currentLocationData in the index-based accessors. loadData resets it to -1 and
   * restores a saved value only from dat.
   */
  public static int selectedIndex = -1;
  /**
   * Written by LocalLocationService: 0 idle, 1 running, 2 settings off, 3 unavailable, 4 no
   * permission, 255 unknown error.
   */
  public static int locationStatus;
  public static WeatherData currentLocationData;
  public static ArrayList<TownshipWithWeather> townships;
  public static Date lastUpdated;
  private static WidgetSettings configStore;
  public static BitmapLoader bitmapLoader;
  /**
   * Created lazily on first use, so every caller shares one WidgetSettings instance.
   */
  public static WidgetSettings getConfigStore() {
    if (configStore == null) configStore = new WidgetSettings();
    return configStore;
  }

  /**
   * Rebuilds the static state from the three files; a missing file is skipped, and read errors are
   * only logged.
   */
  public static void loadData(final Context context) {
    File dir = context.getFilesDir();
    File locFile = new File(dir, "loc");
    File cfgFile = new File(dir, "cfg");
    File dataFile = new File(dir, "dat");
    if (locFile.exists()) {
      try (FileInputStream fis = new FileInputStream(locFile);
           ObjectInputStream ois = new ObjectInputStream(fis)) {
        // The list is cleared before the revision is read. An unknown revision leaves it empty,
        // and a failure part way keeps only the items added before it.
        townships.clear();
        selectedIndex = -1;
        int revision = ois.readInt();
        // Revision 2 layout: a count, then for each item its county, township and description as
        // UTF strings and a current flag.
        if (revision == 2) {
          int size = ois.readInt();
          for (int i = 0; i < size; i++) {
            String county = ois.readUTF();
            String township = ois.readUTF();
            String desc = ois.readUTF();
            boolean current = ois.readBoolean();
            TownshipWithWeather item = new TownshipWithWeather(county, township, desc, current);
            townships.add(item);
          }
        } else if (revision == 1) {
          // Revision 1 holds only county and township, so the other fields come from the
          // two-argument constructor. Two specific county/township pairs get a different township
          // name, the same rewrite dat entries receive.
          int size = ois.readInt();
          for (int i = 0; i < size; i++) {
            String county = ois.readUTF();
            String township = ois.readUTF();
            TownshipWithWeather item = new TownshipWithWeather(county, township);
            if (item.county.equals("苗栗縣") && item.township.equals("頭份鎮")) {
              item.township = "頭份市";
            } else if (item.county.equals("彰化縣") && item.township.equals("員林鎮")) {
              item.township = "員林市";
            }
            townships.add(item);
          }
        }
      } catch (FileNotFoundException e) {
        Log.e("GV", e.toString());
      } catch (StreamCorruptedException e) {
        Log.e("GV", e.toString());
      } catch (IOException e) {
        Log.e("GV", e.toString());
      }
    }
    // Config is loaded whether or not loc existed.
    WidgetSettings settings = getConfigStore();
    try {
      settings.load(cfgFile);
    } catch (IOException e) {
      Log.e("GV", e.toString());
    }
    if (dataFile.exists()) {
      try (FileInputStream fis = new FileInputStream(dataFile);
           ObjectInputStream ois = new ObjectInputStream(fis)) {
        int format = ois.readInt();
        // Format 9 layout: the current WeatherData, a count, that many TownshipWithWeather
        // objects, lastUpdated, then the selected index. Any other format reads nothing more, and
        // the loc list stays.
        if (format == 9) {
          currentLocationData = (WeatherData) ois.readObject();
          // The cached icon fields of the read object are reset to the string "null" and empty
          // soft references, so the icons are fetched again at the end.
          currentLocationData.iconKey = "null";
          currentLocationData.iconBitmap = new SoftReference<Bitmap>(null);
          currentLocationData.scaledIcon = new SoftReference<Bitmap>(null);
          int size = ois.readInt();
          // dat replaces the loc list only when the counts agree. For example, loc with 3 entries
          // and dat with 2 keeps the 3 from loc and leaves selectedIndex at -1.
          if (townships.size() == size) {
            townships.clear();
            for (int i = 0; i < size; i++) {
              TownshipWithWeather item = (TownshipWithWeather) ois.readObject();
              item.bitmapKey = "null";
              item.originalBitmap = new SoftReference<Bitmap>(null);
              item.thumbnail = new SoftReference<Bitmap>(null);
              if (item.county.equals("苗栗縣") && item.township.equals("頭份鎮")) {
                item.township = "頭份市";
              } else if (item.county.equals("彰化縣") && item.township.equals("員林鎮")) {
                item.township = "員林市";
              }
              townships.add(item);
            }
          } else {
            // The unmatched objects are still read, so that the stream reaches lastUpdated and the
            // index that follow them.
            for (int i = 0; i < size; i++) {
              ois.readObject();
            }
          }
          lastUpdated = (Date) ois.readObject();
          int index = ois.readInt();
          // The saved index is kept only when the townships came from this file.
          if (townships.size() == size) selectedIndex = index;
        }
      } catch (FileNotFoundException e) {
        Log.e("GV", e.toString());
      } catch (StreamCorruptedException e) {
        Log.e("GV", e.toString());
      } catch (IOException e) {
        Log.e("GV", e.toString());
      } catch (ClassNotFoundException e) {
        Log.e("GV", e.toString());
      }
      // Icons load asynchronously. Each callback sets the icon, under the key it loaded, on the
      // object that was current or in the list when loading started.
      if (bitmapLoader != null) {
        final Resources resources = context.getResources();
        final WeatherData current = currentLocationData;
        if (current.weather != null) {
          final String key = current.weather.photo.url;
          bitmapLoader.loadBitmap(key, new BitmapLoader.BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
              if (bitmap != null) {
                current.setIcon(resources, bitmap, key);
              }
            }
          });
        }
        // Each township uses the photo of its weather first, then its own photo. An entry with
        // neither loads nothing.
        if (townships != null) {
          for (final TownshipWithWeather weather : townships) {
            final String key;
            if (weather.weather != null) {
              key = weather.weather.photo.url;
            } else if (weather.photo != null) {
              key = weather.photo.url;
            } else key = null;
            if (key != null) {
              bitmapLoader.loadBitmap(key, new BitmapLoader.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                  if (bitmap != null) weather.setIcon(resources, bitmap, key);
                }
              });
            }
          }
        }
      }
    }
  }

  /**
   * Writes loc, cfg and dat in the layouts loadData reads, overwriting each file. An IOException
   * at any step skips the writes after it.
   */
  public static void saveData(Context context) {
    File dir = context.getFilesDir();
    File locFile = new File(dir, "loc");
    File cfgFile = new File(dir, "cfg");
    File dataFile = new File(dir, "dat");
    FileOutputStream fos;
    ObjectOutputStream oos;
    try {
      fos = new FileOutputStream(locFile, false);
      oos = new ObjectOutputStream(fos);
      // Revision 2 is the richer layout loadData accepts, so a later load keeps description and
      // the current flag.
      int revision = 2;
      oos.writeInt(revision);
      oos.writeInt(townships.size());
      for (TownshipWithWeather e : townships) {
        oos.writeUTF(e.county);
        oos.writeUTF(e.township);
        oos.writeUTF(e.description);
        oos.writeBoolean(e.current);
      }
      oos.flush();
      oos.close();
      fos.close();
      getConfigStore().save(cfgFile);
      fos = new FileOutputStream(dataFile, false);
      oos = new ObjectOutputStream(fos);
      // Must match the format number loadData checks. The writes that follow keep the exact order
      // in which loadData reads them back.
      oos.writeInt(9);
      oos.writeObject(currentLocationData);
      oos.writeInt(townships.size());
      for (TownshipWithWeather e : townships) {
        oos.writeObject(e);
      }
      oos.writeObject(lastUpdated);
      oos.writeInt(selectedIndex);
      oos.flush();
      oos.close();
      fos.close();
    } catch (FileNotFoundException e) {
      Log.e("GV", e.toString());
    } catch (IOException e) {
      Log.e("GV", e.toString());
    }
  }

  /**
   * Returns the current-location entry for -1, otherwise the township at that position.
   */
  public static WeatherHolder getWeatherItem(int index) {
    if (index == -1) {
      return currentLocationData;
    } else {
      return townships.get(index);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ApiRequest.init(this, "https://api.forecast.example/");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannels.createChannels(this);
    }
    FirebaseAnalytics.getInstance(this);
    AppEventsLogger.activateApp(this);
    AudienceNetworkAds.initialize(this);
    PublisherConfiguration publisherConfiguration = new PublisherConfiguration.Builder()
        .publisherId("YOUR_COMSCORE_PUBLISHER_ID")
        .build();
    Analytics.getConfiguration().addClient(publisherConfiguration);
    Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(UsagePropertiesAutoUpdateMode.FOREGROUND_AND_BACKGROUND);
    Analytics.start(this);
    // Each shared object is created only when absent, so a later call keeps any state already
    // present.
    if (currentLocationData == null) currentLocationData = new WeatherData();
    if (townships == null) townships = new ArrayList<TownshipWithWeather>();
    if (bitmapLoader == null) {
      bitmapLoader = new BitmapLoader(this, "TSW");
    }
    // Captured before it is replaced, so the new handler can pass the crash on.
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread thread, Throwable throwable) {
        int[] widgetIds = AppWidgetManager.getInstance(GlobalVariable.this).getAppWidgetIds(new ComponentName(GlobalVariable.this, WeatherClockWidget.class));
        // Only when at least one WeatherClockWidget instance exists is a broadcast of this action
        // scheduled, 3000 ms after the crash.
        if (widgetIds.length > 0) {
          Intent intent = new Intent("taiwansuperweather.intent.action.START_SERVICE");
          // From API 26 an implicit broadcast no longer reaches the widget's manifest receiver.
          intent.setPackage(getPackageName());
          PendingIntent pendingIntent = PendingIntent.getBroadcast(GlobalVariable.this, 0, intent, 0);
          AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
          long timeAt = System.currentTimeMillis() + 3000L;
          // From KitKat, set() may be deferred by the system, so setExact is used to keep the 3 s
          // delay.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC, timeAt, pendingIntent);
          } else {
            alarmManager.set(AlarmManager.RTC, timeAt, pendingIntent);
          }
        }
        AlarmScheduler.scheduleAt(GlobalVariable.this, 1000L);
        BaseActivity.logException(GlobalVariable.this, "uncaught", throwable, true);
        FirebaseCrash.logcat(Log.ERROR,"GV", "uncaught");
        FirebaseCrash.report(throwable);
        Crashlytics.log(Log.ERROR,"GV", "uncaught:");
        Crashlytics.logException(throwable);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the Application
        // context, not from an activity.
        startActivity(new Intent(GlobalVariable.this, ErrorReportActivity.class).putExtra("exception", throwable)
            .putExtra("thread", thread.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Passing the crash to the earlier handler lets the platform end the process; when there
        // is none, the process exits with status 1.
        if (defaultHandler != null) {
          defaultHandler.uncaughtException(thread, throwable);
        } else {
          System.exit(1);
        }
      }
    });
    try {
      // A failure here is logged as non-fatal, and startup continues.
      CookieManager.setAcceptFileSchemeCookies(true);
    } catch (Exception e) {
      BaseActivity.logException(this, "setAcceptFileSchemeCookies", e, false);
    }
    if (!EventLog.isInitialized()) EventLog.init(this);
  }

  /**
   * Returns null for the current entry while it has no weather. Either branch can also return null
   * once the soft reference has been cleared.
   */
  public static Bitmap getBitmap(int index) {
    if (index == -1) {
      return currentLocationData.weather == null ? null : currentLocationData.iconBitmap.get();
    } else {
      return townships.get(index).originalBitmap.get();
    }
  }

  public static void setBitmap(int index, Resources resources, Bitmap bitmap, String url) {
    if (index == -1) {
      currentLocationData.setIcon(resources, bitmap, url);
    } else {
      townships.get(index).setIcon(resources, bitmap, url);
    }
  }

  /**
   * Checks only that the config file exists, not that it can be read.
   */
  public static boolean hasConfig(Context context) {
    File file = new File(context.getFilesDir(), "cfg");
    return file.exists();
  }

  /**
   * Same lookup as getBitmap, but for the scaled copy: the current entry's scaledIcon, or a
   * township's thumbnail.
   */
  public static Bitmap getScaledBitmap(int index) {
    if (index == -1) {
      return currentLocationData.weather == null ? null : currentLocationData.scaledIcon.get();
    } else {
      return townships.get(index).thumbnail.get();
    }
  }

  /**
   * The current entry yields its weather's photo, or null without weather. A township delegates to
   * getPhoto.
   */
  public static Photo getPhoto(int index) {
    if (index == -1) {
      return currentLocationData.weather == null ? null : currentLocationData.weather.photo;
    } else {
      return townships.get(index).getPhoto();
    }
  }

  public static Bitmap sharedBitmap;
}
