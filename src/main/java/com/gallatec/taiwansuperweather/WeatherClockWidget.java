/*
 * Draws a clock and weather widget into one bitmap per widget, and falls back to plain text views
 * if the bitmap can't be made. Broadcasts and system callbacks reach updateWidgets or
 * updateWidget, which start a wakeful service and run updateWidgetInternal for each widget with
 * one shared counting callback. Widgets with a fixed county and township fetch weather through
 * requestWeather. The others start LocalLocationService and go on through LocationResultHandler,
 * LocationWeatherTask and requestLocationThenWeather. Each path ends in UpdateCallback.onComplete,
 * which releases the wakeful intent once all widgets have reported. Static fields share cached
 * settings, pending deadlines, one-shot status messages and layout metrics.
 */
package com.gallatec.taiwansuperweather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.AlarmClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.comscore.Analytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gallatec.taiwansuperweather.app.BaseActivity;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.LocalLocationService;
import com.gallatec.taiwansuperweather.app.ScreenStateReceiver;
import com.gallatec.taiwansuperweather.app.TapHandler;
import com.gallatec.taiwansuperweather.app.Weather;
import com.gallatec.taiwansuperweather.app.WakefulWidget;
import app.http.ApiRequest;
import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.ResponseCallback;
import telratix.util.log.EventLog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherClockWidget extends WakefulWidget {

    public static class WidgetUpdateService extends androidx.core.app.JobIntentService {

        final Handler handler = new Handler();

        @Override
        protected void onHandleWork(Intent intent) {
        }

        /**
         * Posts through handler, which is bound to the looper of the thread that built the
         * service, so makeText runs there and not on the calling thread.
         */
        void showToast(final CharSequence text) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WidgetUpdateService.this, text, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            showToast("All work complete");
        }
    }

    /**
     * Foreground service kept running during updates. Each start re-registers the time receiver
     * and, while the screen is on, arms the next TICK_TIMEOUT alarm.
     */
    public static class WakefulService extends Service {

        // Runs the service in the foreground on Android O and later
        private void startForegroundIfNeeded() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, "twSuperWeather_service");
                builder.setSmallIcon(R.drawable.ic_det_tw_24dp);
                builder.setContentTitle("桌面小工具");
                builder.setContentText("桌面小工具啟動中");
                startForeground(10022016, builder.build());
            }
        }

        private void stopWakefulService() {
            stopService(new Intent(this, WakefulService.class));
        }

        @Override
        public void onCreate() {
            EventLog.logError("clockwidget", "WakefulService.onCreate");
            startForegroundIfNeeded();
            WeatherClockWidget.registerTimeReceiver(this);
        }

        @Override
        public void onDestroy() {
            EventLog.logError("clockwidget", "WakefulService.onDestroy");
            stopWakefulService();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            EventLog.logError("clockwidget", "WakefulService.onStartCommand");
            startForegroundIfNeeded();
            // The base result is taken first and returned from every exit below, including the
            // early return when no alarm manager is available.
            int result = super.onStartCommand(intent, flags, startId);
            WeatherClockWidget.registerTimeReceiver(this);

            // The tick alarm is armed only with the screen on. Cancelling the matching
            // PendingIntent first (same action, package and request code 0) leaves at most one
            // alarm pending. It fires 62 s from now, and onReceive turns that broadcast into an
            // update of all widgets.
            if (ScreenStateReceiver.screenOn) {
                PendingIntent pending = PendingIntent.getBroadcast(this, 0,
                        new Intent("taiwansuperweather.intent.action.TICK_TIMEOUT").setPackage(getPackageName()), 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (alarmManager == null) {
                    return result;
                }
                alarmManager.cancel(pending);

                long triggerAt = System.currentTimeMillis() + 62000L;
                // From KitKat on, plain set may be deferred and batched, so setExact keeps the 62
                // s tick; older versions get set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC, triggerAt, pending);
                } else {
                    alarmManager.set(AlarmManager.RTC, triggerAt, pending);
                }
            }
            return result;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * Counts outstanding widget updates for one wakeful start. updateWidgets passes the widget
     * count and updateWidget passes 1, so with three widgets the intent is completed on the third
     * onComplete.
     */
    private static class WakefulUpdateCallback implements UpdateCallback {
        private Intent wakefulIntent;
        private int pendingCount;

        WakefulUpdateCallback(Context context, Intent wakefulIntent, int pendingCount) {
            this.wakefulIntent = wakefulIntent;
            this.pendingCount = pendingCount;
        }

        @Override
        public void onComplete() {
            EventLog.logError("clockwidget", "onUpdated");
            if (--pendingCount <= 0) {
                WakefulWidget.completeWakefulIntent(wakefulIntent);
                EventLog.logError("clockwidget", "completeWakefulIntent");
            }
        }
    }

    /**
     * Settings per widget id, loaded on first use by getWidgetState. Requests change these
     * objects, so weather and lastUpdate live here between updates.
     */
    private static androidx.collection.SparseArrayCompat<ClockWidgetSettings> widgetStates;
    /**
     * Wall-clock time per widget id before which a non-forced update is skipped. It is set when a
     * request or location lookup is scheduled, and removed when it ends or times out.
     */
    private static androidx.collection.SparseArrayCompat<Long> nextUpdateTimes;
    /**
     * Weakly held bitmap per widget, so drawWeatherBitmap can redraw into the last one instead of
     * allocating; once it has been collected a new one is made.
     */
    private static androidx.collection.SparseArrayCompat<WeakReference<Bitmap>> bitmapCache;

    /**
     * True only when a deadline exists and lies strictly in the future. For example, if it was set
     * at time t with 13000 ms, calls before t + 13000 see true. The first call also creates the
     * map and reports false.
     */
    private static synchronized boolean isUpdatePending(int widgetId) {
        if (nextUpdateTimes == null) {
            nextUpdateTimes = new androidx.collection.SparseArrayCompat<Long>();
            return false;
        }

        Long nextUpdateTime = nextUpdateTimes.get(widgetId);
        return nextUpdateTime != null && nextUpdateTime > System.currentTimeMillis();
    }

    /**
     * Lets the next non-forced update for this widget run at once instead of waiting out its
     * deadline.
     */
    private static synchronized void clearUpdatePending(int widgetId) {
        if (nextUpdateTimes == null) {
            return;
        }

        nextUpdateTimes.remove(widgetId);
    }

    /**
     * Stores now plus duration, replacing any earlier deadline for the widget.
     */
    private static synchronized void setUpdatePending(int widgetId, long duration) {
        if (nextUpdateTimes == null) {
            nextUpdateTimes = new androidx.collection.SparseArrayCompat<Long>();
        }

        nextUpdateTimes.put(widgetId, System.currentTimeMillis() + duration);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        if (!EventLog.isInitialized()) {
            EventLog.init(context);
        }
        EventLog.logError("clockwidget", String.format(Locale.TAIWAN, "onAppWidgetOptionsChanged:%d", appWidgetId));
        // A resize or options change updates just this widget without forcing, so a pending
        // deadline can turn it into a skip.
        updateWidget(context, appWidgetId, false, false);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (!EventLog.isInitialized()) {
            EventLog.init(context);
        }
        for (int appWidgetId : appWidgetIds) {
            ClockWidgetSettings.removeSettings(context, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        if (!EventLog.isInitialized()) {
            EventLog.init(context);
        }
        // Runs when the last widget goes. It stops listening for ticks and screen changes, stops
        // the foreground service, and cancels the TICK_TIMEOUT alarm by rebuilding a PendingIntent
        // equal to the one WakefulService scheduled.
        unregisterTimeReceiver(context);

        context.stopService(new Intent(context, WakefulService.class));

        PendingIntent pending = PendingIntent.getBroadcast(context, 0,
                new Intent("taiwansuperweather.intent.action.TICK_TIMEOUT").setPackage(context.getPackageName()), 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!EventLog.isInitialized()) {
            EventLog.init(context);
        }
        EventLog.logError("clockwidget", String.format("onReceive:%s", intent.getAction()));
        // Registration repeats on every broadcast, so a receiver exists again after the process
        // restarts and the statics reset; registerTimeReceiver does nothing while one is held.
        registerTimeReceiver(context);
        String action = intent.getAction();

        // Clock changes and the self-scheduled tick timeout all lead to a non-forced, delayed
        // update of every widget.
        if (Intent.ACTION_TIME_CHANGED.equals(action) ||
                Intent.ACTION_TIMEZONE_CHANGED.equals(action) ||
                Intent.ACTION_DATE_CHANGED.equals(action) ||
                "taiwansuperweather.intent.action.TICK_TIMEOUT".equals(action)) {
            updateWidgets(context, null, null, false, false);
        } else if ("taiwansuperweather.LocalLocationService.intent.action.OnResult".equals(action)) {
            // A location result shows its message for 10 s. Until then updateWidgetInternal
            // returns early for widgets without a fixed place instead of asking for a new fix.
            locationDeadline = System.currentTimeMillis() + 10000L;
            locationStatus = intent.getStringExtra("extra_message");
            updateWidgets(context, null, null, false, false);
        } else if ("taiwansuperweather.intent.action.TO_MAIN".equals(action)) {
            Toast.makeText(context.getApplicationContext(), "開啟臺灣超威的", Toast.LENGTH_SHORT).show();
            trackWidgetAction(context, "click");

            // The launch intent travels as an extra. Its selector is cleared, and it is started
            // only if it resolves to an exported activity of this package.
            Intent toMainIntent = intent.getParcelableExtra("toMainIntent");
            if (toMainIntent != null) {
                toMainIntent.setSelector(null);
            }
            if (toMainIntent != null && isExportedOwnActivity(context, toMainIntent)) {
                toMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toMainIntent);
            }
        } else if ("taiwansuperweather.intent.action.TO_CLOCK".equals(action)) {
            Toast.makeText(context.getApplicationContext(), "開啟時鐘", Toast.LENGTH_SHORT).show();
            trackWidgetAction(context, "clock");

            // KitKat and later open the alarm list directly. Older versions try the fixed table of
            // clock activities, then fall back to the set-alarm action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent alarmIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    context.startActivity(alarmIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "找不到對應的時鐘app", Toast.LENGTH_LONG).show();
                    BaseActivity.logException(context, "ACTION_TO_CLOCK", e, false);
                }
            } else {
                PackageManager pm = context.getPackageManager();
                Intent appIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                boolean found = false;

                // Rows are tried in order, and the first whose activity info resolves is launched
                // and ends the loop. If that launch throws, a toast shows and the loop goes on;
                // found is already true, so the fallback below is skipped.
                for (String [] clockApp : clockApps) {
                    String appName          = clockApp[0];
                    String packageName      = clockApp[1];
                    String className        = clockApp[2];

                    try {
                        ComponentName clockName = new ComponentName(packageName, className);
                        pm.getActivityInfo(clockName, PackageManager.GET_META_DATA);

                        found = true;
                        appIntent.setComponent(clockName);
                        context.startActivity(appIntent);
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not found
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "找不到對應的時鐘app", Toast.LENGTH_LONG).show();
                        BaseActivity.logException(context, "ACTION_TO_CLOCK", e, false);
                    }
                }

                // Reached with found false only when no row in the table resolved.
                if (!found) {
                    Intent alarmIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
                    alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        context.startActivity(alarmIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "找不到對應的時鐘app", Toast.LENGTH_LONG).show();
                        BaseActivity.logException(context, "ACTION_TO_CLOCK", e, false);
                    }
                }
            }
        } else if ("taiwansuperweather.intent.action.UPDATE".equals(action)) {
            trackWidgetAction(context, "refresh");

            // The tap handler is built once and kept in a static field, so its listener keeps the
            // context of the first UPDATE broadcast.
            if (widgetRefresher == null) {
                widgetRefresher = new TapHandler();
                widgetRefresher.setListener(new TapHandler.TapListener() {
                    @Override
                    public void onTapCounted(int appWidgetId, int tapCount) {
                        // Below 10 counted taps a refresh is forced: for one widget it is
                        // immediate, and when the id is -1 all widgets update with the usual
                        // delay. At 10 or more taps the debug overlay is toggled and all widgets
                        // redraw without forcing.
                        if (tapCount < 10) {
                            Toast.makeText(context.getApplicationContext(), "小工具更新中...", Toast.LENGTH_SHORT).show();
                        }

                        if (tapCount < 10) {
                            if (appWidgetId != -1) {
                                updateWidget(context, appWidgetId, true, true);
                            } else {
                                updateWidgets(context, null, null, true, false);
                            }
                        } else {
                            showDebugInfo = !showDebugInfo;
                            Toast.makeText(context.getApplicationContext(), showDebugInfo ? "隱藏模式開啟" : "隱藏模式關閉", Toast.LENGTH_SHORT).show();
                            updateWidgets(context, null, null, false, false);
                        }
                    }
                });
            }

            // The id comes from the refresh button's PendingIntent built in bindWeatherViews, and
            // is -1 when absent.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            widgetRefresher.registerTap(appWidgetId);
        } else if ("taiwansuperweather.intent.action.START_SERVICE".equals(action)) {
            // All widgets update immediately without forcing. The wakeful service is then started
            // in the foreground, and its start arms the tick alarm when the screen is on.
            updateWidgets(context, null, null, false, true);
            androidx.core.content.ContextCompat.startForegroundService(context, new Intent(context, WakefulService.class));
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (!EventLog.isInitialized()) {
            EventLog.init(context);
        }
        EventLog.logError("clockwidget", "onUpdate");
        updateWidgets(context, appWidgetManager, appWidgetIds, false, false);
    }


    /**
     * Created on the first UPDATE broadcast and reused for all later taps.
     */
    private static TapHandler widgetRefresher;

    /**
     * Receiver for time ticks and screen changes; non-null means it is registered on the
     * application context.
     */
    private static ScreenStateReceiver timeTickReceiver;

    /**
     * -1 means no location message is on display. Values are set only in onReceive; one still in
     * the future blocks new location requests.
     */
    private static long locationDeadline = -1;
    /**
     * Location service message shown on the third line of widgets without a fixed place. It is
     * cleared in drawWeatherBitmap when GlobalVariable.locationStatus is 0 or 1.
     */
    private static String locationStatus;
    /**
     * One-shot error text. The next bitmap draw shows it in place of the weather text and then
     * clears it, so only that draw shows it.
     */
    private static String errorStatus;

    /**
     * Handler shared by scheduled weather requests, location timeouts and LocationResultHandler.
     * It is created in updateWidgetInternal before any of them post to it, bound to that thread's
     * looper.
     */
    static Handler handler;

    /**
     * Rows of label, package and activity class, tried top to bottom before KitKat; the lookup
     * uses only package and class.
     */
    private static final String[][] clockApps = new String[][] {
            {"Standard Alarm Clock",        "com.android.deskclock",                "com.android.deskclock.AlarmClock"},
            {"Google Clock",                "com.google.android.deskclock",         "com.android.deskclock.DeskClock"},
            {"ASUS Clock",                  "com.asus.deskclock",                   "com.asus.deskclock.DeskClock"},
            {"HTC Clock",                   "com.htc.android.worldclock",           "com.htc.android.worldclock.WorldClockTabControl"},
            {"LG Alarm Clock",              "com.lge.clock",                        "com.lge.clock.AlarmClockActivity"},
            {"LG Alarm Clock",              "com.lge.clock",                        "com.lge.clock.DefaultAlarmClockActivity"},
            {"Moto Blur Alarm Clock",       "com.motorola.blur.alarmclock",         "com.motorola.blur.alarmclock.AlarmClock"},
            {"Samsung Galaxy Clock",        "com.sec.android.app.clockpackage",     "com.sec.android.app.clockpackage.ClockPackage"},
            {"SonyEricsson Xperia Z",       "com.sonyericsson.organizer",           "com.sonyericsson.organizer.Organizer_WorldClock"}
    };

    /**
     * Layout metrics in pixels, converted from dp on the first draw; a null paint marks them as
     * not yet set.
     */
    private static float widgetWidth, widgetHeight;
    private static float margin;
    private static Paint paint;

    private static float timeTextSize;
    private static float timeBaselineOffset;

    private static float tempTextSize;
    private static float detailTextSize;
    private static float detailSpacing;
    private static float lineSpacing;
    private static float statusTextSize;

    private static float zeroOffset;
    private static float rowOffset;

    private static float rightPadding;

    private static Typeface thinTypeface, regularTypeface;


    private static float weatherIconWidth;
    private static float weatherIconHeight;

    private static float gap;
    private static float smallTextSize;


    private static float iconSize;
    private static float iconSpacing;
    private static float iconTopOffset;
    private static float iconBoxSize;

    /**
     * Shared formatter for buildStatusText, created on first use.
     */
    private static SimpleDateFormat timeFormat;
    /**
     * Debug overlay flag, toggled by 10 counted taps on the refresh button. When it is on, status
     * lines are drawn and extra interim redraws are pushed.
     */
    static boolean showDebugInfo;

    /**
     * Resolves the intent with the package manager. It accepts the match only if it is an exported
     * activity whose package equals this app's.
     */
    private static boolean isExportedOwnActivity(Context context, Intent target) {
        ResolveInfo info = context.getPackageManager().resolveActivity(target, 0);
        return info != null && info.activityInfo != null
                && info.activityInfo.exported
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * Reports the widget action to Firebase Analytics as a widget event and to the comScore
     * library as a view event, both tagged with the same action name.
     */
    private void trackWidgetAction(Context context, String action) {
        Bundle params = new Bundle();
        params.putString("action", action);

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent("widget", params);

        Map<String, String> stateMap = new HashMap<String, String>();
        stateMap.put("category", "widget");
        stateMap.put("action", action);

        Analytics.notifyViewEvent(stateMap);
    }

    /**
     * Returns the extra text, then the last successful update and the current time, both in MM-dd
     * HH:mm:ss.
     */
    static String buildStatusText(ClockWidgetSettings state, String extraText) {
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss",  Locale.TAIWAN);
        }
        return String.format(Locale.TAIWAN, "%s, %s: %s (%s)", extraText, "最後更新", timeFormat.format(new Date(state.lastUpdate)), timeFormat.format(new Date(System.currentTimeMillis())));
    }

    /**
     * Any exception from updateAppWidget is logged under the given tag and swallowed, so the
     * caller goes on to its callback and deadline handling.
     */
    static void updateAppWidgetSafely(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, String tag) {
        try {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            EventLog.logException("clockwidget", tag, e);
            BaseActivity.logException(context, tag, e, true);
        }
    }

    /**
     * Pushes a connecting state first, then sends a GET for the URL relative to the API base. Both
     * outcomes redraw the same RemoteViews, push it, call the callback and clear the widget's
     * pending deadline, in that order.
     */
    private static void requestWeather(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId,
                                       final ClockWidgetSettings state, String url, final UpdateCallback callback) {
        EventLog.logError("clockwidget", String.format(Locale.TAIWAN, "network update:%d", appWidgetId));

        final RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.weather_clock_widget);
        bindWeatherViews(context, appWidgetId, views, state, buildStatusText(state, "連線中"));
        updateAppWidgetSafely(context, appWidgetManager, appWidgetId, views, "update-start");

        ApiRequest.init(context, "https://api.forecast.example/");

        ApiRequest.get(url).send(new ResponseCallback() {
            @Override
            public void onSuccess(final HttpRequest request, final HttpResult result) {
                EventLog.logError("clockwidget", String.format(Locale.TAIWAN, "ok:%d", appWidgetId));

                // A body that is not a JSON object counts as a failure and leaves the old weather
                // and lastUpdate in place.
                if (!result.isJsonObject()) {
                    errorStatus = "連線失敗";
                    bindWeatherViews(context, appWidgetId, views, state, buildStatusText(state, "連線失敗"));
                } else {
                    // lastUpdate moves only here, so the interval check in updateWidgetInternal
                    // counts from the last successful fetch on either path.
                    state.weather = new Weather(context, result.getJsonObject());
                    state.lastUpdate = System.currentTimeMillis();
                    bindWeatherViews(context, appWidgetId, views, state, buildStatusText(state, "更新成功"));
                }

                updateAppWidgetSafely(context, appWidgetManager, appWidgetId, views, "update-success");

                if (callback != null) {
                    callback.onComplete();
                }
                clearUpdatePending(appWidgetId);
            }

            @Override
            public void onFailure(final HttpRequest request, int errorId, final String errorMessage, final HttpResult result) {
                EventLog.logError("clockwidget", String.format(Locale.TAIWAN, "fail:%d, %s", appWidgetId, errorMessage));
                errorStatus = "連線錯誤";
                bindWeatherViews(context, appWidgetId, views, state, buildStatusText(state, "連線錯誤"));
                updateAppWidgetSafely(context, appWidgetManager, appWidgetId, views, "update-fail");
                if (callback != null) {
                    callback.onComplete();
                }
                clearUpdatePending(appWidgetId);
            }
        });
    }

    /**
     * Renders the whole widget into a bitmap and sets it on the canvas view. It returns false only
     * if the bitmap can't be allocated; a failed icon is logged and left out.
     */
    private static boolean drawWeatherBitmap(final Context context, int appWidgetId, RemoteViews views,
                                             ClockWidgetSettings state, String statusText) {
        final Resources res = context.getResources();
        // Metrics, paint and typefaces are set up once per process. For example, at density 2 the
        // 320 x 110 dp widget becomes a 640 x 220 px bitmap.
        if (paint == null) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            widgetWidth                 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, metrics);
            widgetHeight                = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, metrics);
            margin                      = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
            timeTextSize                = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, metrics);
            timeBaselineOffset          = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -8, metrics);
            tempTextSize                = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics);
            detailTextSize              = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
            detailSpacing               = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);

            lineSpacing                 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
            statusTextSize              = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);

            zeroOffset                  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, metrics);
            rowOffset                   = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);

            rightPadding                = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);

            weatherIconWidth            = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, metrics);
            weatherIconHeight           = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44.56f, metrics);
            gap                         = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);

            iconSize                    = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, metrics);
            iconSpacing                 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
            iconTopOffset               = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
            iconBoxSize                 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);

            smallTextSize               = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);

            paint = new Paint();
            regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-regular.ttf");
            thinTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-thin.ttf");

            paint.setAntiAlias(true);
        }

        Bitmap bitmap = null;

        // Reuses this widget's last bitmap while it is still reachable and clears it to
        // transparent; otherwise a new one is allocated and a weak reference to it is stored.
        if (bitmapCache == null) {
            bitmapCache = new androidx.collection.SparseArrayCompat<WeakReference<Bitmap>>();
        } else {
            WeakReference<Bitmap> weakBitmap = bitmapCache.get(appWidgetId);
            if (weakBitmap != null && weakBitmap.get() != null) {
                bitmap = weakBitmap.get();
            }
        }

        if (bitmap == null) {
            try {
                // ARGB_4444 uses half the memory of ARGB_8888. An OutOfMemoryError is caught as
                // well, and returning false makes bindWeatherViews fill the text views instead.
                bitmap = Bitmap.createBitmap((int) widgetWidth, (int) widgetHeight, Bitmap.Config.ARGB_4444);
            } catch (Exception|OutOfMemoryError e) {
                EventLog.logException("clockwidget", "bindWeatherCanvas-main", e);
                BaseActivity.logException(context, "bindWeatherCanvas-main", e, false);
                return false;
            }
            bitmapCache.put(appWidgetId, new WeakReference<Bitmap>(bitmap));
        } else {
            bitmap.eraseColor(Color.TRANSPARENT);
        }

        Canvas canvas = new Canvas(bitmap);

        int textColor;

        // Black text only on the white_85 background; every other background gets white.
        if (state.backgroundRes == R.color.white_85) {
            textColor = Color.BLACK;
        } else {
            textColor = Color.WHITE;
        }

        paint.setColor(textColor);

        String timeText, locationText, tempCurrentText, weatherCurrentText, tempHighLowText;
        int weatherIconRes, umbrellaIconRes, maskIconRes, nearMeIconRes, refreshIconRes;
        Rect rect;

        // Non-empty status text is always logged, but drawn at the top left only in debug mode.
        if (!TextUtils.isEmpty(statusText)) {
            EventLog.logError("clockwidget", String.format(Locale.TAIWAN, "debug:%d: %s", appWidgetId, statusText));
            if (showDebugInfo) {
                paint.setTypeface(regularTypeface);
                paint.setTextSize(smallTextSize);
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(statusText, 0, smallTextSize, paint);
            }
        }

        timeText = state.formatTime(System.currentTimeMillis());
        refreshIconRes = state.getRefreshIcon();

        // A widget with both county and township shows its stored name, and -1 keeps the location
        // icon from being drawn.
        if (state.county != null && state.township != null) {
            locationText = state.displayName;
            nearMeIconRes = -1;
        } else {
            // GlobalVariable.locationStatus 0 or 1 clears the shared message and its deadline. Any
            // other value with no message yet sets an unknown-state message.
            if (GlobalVariable.locationStatus == 0 || GlobalVariable.locationStatus == 1) {
                locationStatus = null;
                locationDeadline = -1;
            } else if (locationStatus == null) {
                locationStatus = "定位狀態：未知";
            }

            locationText = locationStatus;

            // With no message the text falls back to 定位中... when there is no weather yet, then to
            // the weather's county and township, else to 不明位置.
            if (locationText == null) {
                if (state.weather == null) {
                    locationText = "定位中...";
                } else if (state.weather.county != null && state.weather.township != null) {
                    locationText = state.weather.county + " " + state.weather.township;
                } else {
                    locationText = "不明位置";
                }
            }
            nearMeIconRes = state.getNearMeIcon();
        }

        // With no weather yet the day variant of the icon is used.
        boolean isDaytime = state.weather != null ? state.weather.isDaytime(new Date()) : true;

        // There are three cases. No weather shows placeholders and no reminders; unparsed weather
        // shows 資料錯誤 with whatever values it holds; parsed weather shows the body-feel text. Each
        // reminder icon is -1 unless its flag is set.
        if (state.weather == null) {
            tempCurrentText = "--°";
            tempHighLowText = "--° / --°";
            weatherIconRes = state.getWeatherIcon(isDaytime);
            weatherCurrentText = "更新中...";
            umbrellaIconRes = -1;
            maskIconRes = -1;
        } else if (!state.weather.parsed) {
            weatherCurrentText = "資料錯誤";
            tempCurrentText = Weather.formatTemperature(temperatureUnit, state.weather.avgTemp);
            tempHighLowText = String.format("%s / %s", Weather.formatTemperature(temperatureUnit, state.weather.maxTemp), Weather.formatTemperature(temperatureUnit, state.weather.minTemp));
            weatherIconRes = state.getWeatherIcon(isDaytime);
            umbrellaIconRes = state.weather.rainRemindFlag ? state.getUmbrellaIcon() : -1;
            maskIconRes = state.weather.airRemindFlag ? state.getMaskIcon() : -1;
        } else {
            weatherCurrentText = state.weather.bodyFeel;
            tempCurrentText = Weather.formatTemperature(temperatureUnit, state.weather.avgTemp);
            tempHighLowText = String.format("%s / %s", Weather.formatTemperature(temperatureUnit, state.weather.maxTemp), Weather.formatTemperature(temperatureUnit, state.weather.minTemp));
            weatherIconRes = state.getWeatherIcon(isDaytime);
            umbrellaIconRes = state.weather.rainRemindFlag ? state.getUmbrellaIcon() : -1;
            maskIconRes = state.weather.airRemindFlag ? state.getMaskIcon() : -1;
        }

        // While a location message is shown it takes over the third line of a widget without a
        // fixed place. The weather text is blanked, and 0 keeps the location icon from being
        // drawn, since it needs a value above 0.
        if (locationStatus != null && (state.county == null || state.township == null)) {
            weatherCurrentText = "";
            nearMeIconRes = 0;
        }
        // The error text is read once and cleared, so it replaces the weather text only in this
        // draw.
        if (errorStatus != null) {
            weatherCurrentText = errorStatus;
            errorStatus = null;
        }

        rect = new Rect();

        // time
        paint.setTypeface(thinTypeface);
        paint.setTextSize(timeTextSize);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Time is right-aligned at width minus margin, with the baseline at margin + 70 - 8 dp; at
        // density 1 that is x 312, y 70.
        canvas.drawText(timeText, widgetWidth - margin, timeTextSize + timeBaselineOffset + margin, paint);

        // temperature
        paint.setTypeface(thinTypeface);

        paint.setTextSize(tempTextSize);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(tempCurrentText, margin, margin + tempTextSize, paint);

        // The drawn temperature's width places the weather icon: its left edge is margin + text
        // width + gap.
        paint.getTextBounds(tempCurrentText, 0, tempCurrentText.length(), rect);

        float weatherIconX, weatherIconY;
        weatherIconX = margin + rect.width() + gap;
        weatherIconY = margin + smallTextSize;

        try {
            Bitmap iconBitmap = BitmapFactory.decodeResource(res, weatherIconRes);

            int iconWidth = iconBitmap.getWidth();
            int iconHeight = iconBitmap.getHeight();

            Rect src = new Rect(0, 0, iconWidth, iconHeight);
            RectF dst = new RectF(weatherIconX, weatherIconY, weatherIconX + weatherIconWidth, weatherIconY + weatherIconHeight);

            canvas.drawBitmap(iconBitmap, src, dst, paint);
            // The decoded icon is recycled right after being drawn into the widget bitmap.
            iconBitmap.recycle();
        } catch (Exception|OutOfMemoryError e) {
            EventLog.logException("clockwidget", "bindWeatherCanvas-ic", e);
            BaseActivity.logException(context, "bindWeatherCanvas-ic", e, false);
        }

        // line 2
        float line2x, line2y;
        line2x = margin + detailSpacing;
        line2y = margin + tempTextSize + lineSpacing;

        paint.setTypeface(regularTypeface);

        paint.setTextSize(detailTextSize);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(tempHighLowText, line2x, line2y + detailTextSize, paint);

        // line 3
        float line3x, line3y;

        line3x = margin + zeroOffset;
        line3y = line2y + detailTextSize + rowOffset;

        paint.setTextSize(statusTextSize);
        canvas.drawText(weatherCurrentText, line3x, line3y + statusTextSize, paint);

        if (locationStatus != null && (state.county == null || state.township == null)) {
            canvas.save();
            canvas.clipRect(margin, margin, widgetWidth - margin - iconBoxSize, widgetHeight - margin);
            canvas.drawText(locationText, line3x, line3y + statusTextSize, paint);
            canvas.restore();
        } else {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(locationText, widgetWidth - margin - rightPadding, line3y + statusTextSize, paint);
        }

        // refresh
        try {
            Drawable iconDrawable = androidx.core.content.ContextCompat.getDrawable(context, refreshIconRes);
            Bitmap iconBitmap = Bitmap.createBitmap((int) iconBoxSize, (int) iconBoxSize, Bitmap.Config.ARGB_8888);
            Canvas iconCanvas = new Canvas(iconBitmap);

            iconDrawable.setBounds(0, 0, (int) iconBoxSize, (int) iconBoxSize);
            iconDrawable.draw(iconCanvas);

            int iconWidth = iconBitmap.getWidth();
            int iconHeight = iconBitmap.getHeight();

            Rect src = new Rect(0, 0, iconWidth, iconHeight);
            RectF dst = new RectF(widgetWidth - margin - iconSize, line3y + iconTopOffset, widgetWidth - margin, line3y + iconTopOffset + iconSize);

            canvas.drawBitmap(iconBitmap, src, dst, paint);
            iconBitmap.recycle();
        } catch (Exception|OutOfMemoryError e) {
            EventLog.logException("clockwidget", "bindWeatherCanvas-refresh", e);
            BaseActivity.logException(context, "bindWeatherCanvas-refresh", e, false);
        }

        // Skipped for fixed-place widgets (-1) and while a location message shows (0). The icon's
        // right edge sits iconSpacing left of the right-aligned place text, measured at the status
        // text size.
        if (nearMeIconRes > 0) {
            paint.getTextBounds(locationText, 0, locationText.length(), rect);

            try {
                Drawable iconDrawable = androidx.core.content.ContextCompat.getDrawable(context, nearMeIconRes);
                Bitmap iconBitmap = Bitmap.createBitmap((int) iconBoxSize, (int) iconBoxSize, Bitmap.Config.ARGB_8888);
                Canvas iconCanvas = new Canvas(iconBitmap);

                iconDrawable.setBounds(0, 0, (int) iconBoxSize, (int) iconBoxSize);
                iconDrawable.draw(iconCanvas);

                int iconWidth = iconBitmap.getWidth();
                int iconHeight = iconBitmap.getHeight();

                Rect src = new Rect(0, 0, iconWidth, iconHeight);
                RectF dst = new RectF(widgetWidth - margin - rightPadding - rect.width() - iconSpacing - iconSize, line3y + iconTopOffset, widgetWidth - margin - rightPadding - rect.width() - iconSpacing, line3y + iconTopOffset + iconSize);

                canvas.drawBitmap(iconBitmap, src, dst, paint);
                iconBitmap.recycle();
            } catch (Exception|OutOfMemoryError e) {
                EventLog.logException("clockwidget", "bindWeatherCanvas-gps", e);
                BaseActivity.logException(context, "bindWeatherCanvas-gps", e, false);
            }
        }

        // Reminder icons follow the end of the weather text. With 40 px of text at density 1, the
        // umbrella spans 52 to 70 px and the mask 74 to 92 px; without the umbrella the mask takes
        // the umbrella's place.
        paint.getTextBounds(weatherCurrentText, 0, weatherCurrentText.length(), rect);

        float iconX = line3x + rect.width();

        if (umbrellaIconRes > 0) {
            try {
                Bitmap umbrellaBitmap = BitmapFactory.decodeResource(res, umbrellaIconRes);

                int umbrellaIconWidth = umbrellaBitmap.getWidth();
                int umbrellaIconHeight = umbrellaBitmap.getHeight();

                Rect umbrellaSrc = new Rect(0, 0, umbrellaIconWidth, umbrellaIconHeight);
                RectF umbrellaDst = new RectF(iconX + iconSpacing, line3y + iconTopOffset, iconX + iconSpacing + iconSize, line3y + iconTopOffset + iconSize);
                canvas.drawBitmap(umbrellaBitmap, umbrellaSrc, umbrellaDst, paint);
                umbrellaBitmap.recycle();
            } catch (Exception|OutOfMemoryError e) {
                EventLog.logException("clockwidget", "bindWeatherCanvas-rain", e);
                BaseActivity.logException(context, "bindWeatherCanvas-rain", e, false);
            }

            iconX += iconSpacing + iconSize;
        }

        if (maskIconRes > 0) {
            try {
                Bitmap maskIconBitmap = BitmapFactory.decodeResource(res, maskIconRes);

                int maskIconWidth = maskIconBitmap.getWidth();
                int maskIconHeight = maskIconBitmap.getHeight();

                Rect maskIconSrc = new Rect(0, 0, maskIconWidth, maskIconHeight);
                RectF maskIconDst = new RectF(iconX + iconSpacing, line3y + iconTopOffset, iconX + iconSpacing + iconSize, line3y + iconTopOffset + iconSize);
                canvas.drawBitmap(maskIconBitmap, maskIconSrc, maskIconDst, paint);
                maskIconBitmap.recycle();
            } catch (Exception|OutOfMemoryError e) {
                EventLog.logException("clockwidget", "bindWeatherCanvas-mask", e);
                BaseActivity.logException(context, "bindWeatherCanvas-mask", e, false);
            }
        }

        // The finished bitmap goes to the RemoteViews; the same object stays weakly cached in
        // bitmapCache for the next draw.
        views.setImageViewBitmap(R.id.canvas, bitmap);
        return true;
    }

    /**
     * Fills one RemoteViews: click targets, background, then either the drawn bitmap or, if
     * drawing fails, the separate text and image views. It returns whether the bitmap path was
     * used; callers still have to push the views.
     */
    static boolean bindWeatherViews(Context context, int appWidgetId, RemoteViews views,
                                    ClockWidgetSettings state, String statusText) {
        EventLog.logError("clockwidget", String.format(Locale.TAIWAN, "bindWeather:%d", appWidgetId));

        // The unit is read from config at each bind, so a change in the settings shows at the next redraw.
        temperatureUnit = GlobalVariable.getConfigStore().temperatureUnit;

        Intent intent = new Intent(context, WeatherClockWidget.class);
        intent.setAction("taiwansuperweather.intent.action.TO_MAIN");
        intent.putExtra("toMainIntent", state.createLaunchIntent(context));

        // Each action uses the widget id as request code with FLAG_UPDATE_CURRENT, so every widget
        // keeps its own PendingIntents. The differing actions keep the three from replacing each
        // other.
        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getBroadcast(context.getApplicationContext(),
                appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        intent = new Intent(context, WeatherClockWidget.class);
        intent.setAction("taiwansuperweather.intent.action.UPDATE");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        views.setOnClickPendingIntent(R.id.refresh_button, PendingIntent.getBroadcast(context.getApplicationContext(),
                appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        intent = new Intent(context, WeatherClockWidget.class);
        intent.setAction("taiwansuperweather.intent.action.TO_CLOCK");

        views.setOnClickPendingIntent(R.id.time_button, PendingIntent.getBroadcast(context.getApplicationContext(),
                appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        views.setInt(R.id.widget, "setBackgroundResource", state.backgroundRes);

        boolean drawn = drawWeatherBitmap(context, appWidgetId, views, state, statusText);
        // With the bitmap in place, the separate views group is hidden and the time button's text
        // is emptied, leaving the button as a click target with no visible text.
        if (drawn) {
            views.setViewVisibility(R.id.views, View.GONE);
            views.setTextViewText(R.id.time_button, "");
            return true;
        }

        // Fallback path: the same three weather cases as the bitmap path, but the air reminder
        // view is hidden in all of them.
        Weather weather = state.weather;
        boolean isDaytime = weather != null ? weather.isDaytime(new Date()) : true;

        if (weather == null) {
            views.setTextViewText(R.id.weather_current_text, "更新中...");
            views.setTextViewText(R.id.temp_current, "--°");
            views.setTextViewText(R.id.temp_high_low, "--° / --°");
            views.setImageViewResource(R.id.weather_current, state.getWeatherIcon(isDaytime));
            views.setViewVisibility(R.id.remind_rain, View.GONE);
            views.setViewVisibility(R.id.remind_air, View.GONE);
        } else if (!weather.parsed) {
            views.setTextViewText(R.id.weather_current_text, "資料錯誤");
            views.setTextViewText(R.id.temp_current, Weather.formatTemperature(temperatureUnit, state.weather.avgTemp));
            views.setTextViewText(R.id.temp_high_low, String.format("%s / %s", Weather.formatTemperature(temperatureUnit, state.weather.maxTemp), Weather.formatTemperature(temperatureUnit, state.weather.minTemp)));
            views.setImageViewResource(R.id.weather_current, state.getWeatherIcon(isDaytime));
            views.setViewVisibility(R.id.remind_rain, state.weather.rainRemindFlag ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.remind_air, View.GONE);
        } else {
            views.setTextViewText(R.id.weather_current_text, weather.bodyFeel);
            views.setTextViewText(R.id.temp_current, Weather.formatTemperature(temperatureUnit, state.weather.avgTemp));
            views.setTextViewText(R.id.temp_high_low, String.format("%s / %s", Weather.formatTemperature(temperatureUnit, state.weather.maxTemp), Weather.formatTemperature(temperatureUnit, state.weather.minTemp)));
            views.setImageViewResource(R.id.weather_current, state.getWeatherIcon(isDaytime));
            views.setViewVisibility(R.id.remind_rain, state.weather.rainRemindFlag ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.remind_air, View.GONE);
        }

        int textColor = state.backgroundRes == R.color.white_85 ? Color.BLACK : Color.WHITE;

        views.setTextColor(R.id.temp_current, textColor);
        views.setTextColor(R.id.temp_high_low, textColor);
        views.setTextColor(R.id.weather_current_text, textColor);
        views.setTextColor(R.id.time, textColor);
        views.setTextColor(R.id.time_button, textColor);
        views.setTextColor(R.id.location, textColor);

        views.setImageViewResource(R.id.weather_current, state.getWeatherIcon(isDaytime));
        views.setImageViewResource(R.id.remind_rain, state.getUmbrellaIcon());
        views.setImageViewResource(R.id.remind_air, state.getMaskIcon());
        views.setImageViewResource(R.id.gps, state.getNearMeIcon());
        views.setImageViewResource(R.id.refresh, state.getRefreshIcon());

        String timeText = state.formatTime(System.currentTimeMillis());
        views.setTextViewText(R.id.time, timeText);
        views.setTextViewText(R.id.time_button, timeText);

        // A fixed place shows its stored name and hides the GPS icon but keeps its space.
        // Otherwise the located county and township are joined without a space, or 定位中... shows
        // before any weather.
        if (state.county != null && state.township != null) {
            views.setTextViewText(R.id.location, state.displayName);
            views.setViewVisibility(R.id.gps, View.INVISIBLE);
        } else {
            if (state.weather == null) {
                views.setTextViewText(R.id.location, "定位中...");
            } else {
                views.setTextViewText(R.id.location, state.weather.county + state.weather.township);
            }
            views.setViewVisibility(R.id.gps, View.VISIBLE);
        }

        return false;
    }

    /**
     * Two-step lookup for a located widget. The first GET maps coordinates to county and township,
     * read from the city and area fields, and fills the template for requestWeather. On that
     * success the callback passes to requestWeather, which completes it later; only failures
     * complete it here.
     */
    static void requestLocationThenWeather(Context context, AppWidgetManager appWidgetManager,
                                           int appWidgetId, ClockWidgetSettings state,
                                           String locationUrlTemplate,
                                           String weatherUrlTemplate,
                                           final UpdateCallback callback) {
        EventLog.logError("clockwidget", String.format(Locale.TAIWAN, "network update:%d", appWidgetId));

        final RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.weather_clock_widget);
        bindWeatherViews(context, appWidgetId, views, state, buildStatusText(state, "連線中"));
        updateAppWidgetSafely(context, appWidgetManager, appWidgetId, views, "update-start");

        ApiRequest.init(context, "https://api.forecast.example/");

        ApiRequest.get(locationUrlTemplate).send(new ResponseCallback() {
            @Override
            public void onSuccess(final HttpRequest request, final HttpResult result) {
                EventLog.logError("clockwidget", String.format(Locale.TAIWAN, "ok:%d", appWidgetId));

                boolean sendCallback = false;
                if (!result.isJsonObject()) {
                    errorStatus = "定位失敗";
                    bindWeatherViews(context, appWidgetId, views, state, buildStatusText(state, "定位失敗"));
                    sendCallback = true;
                } else {
                    JSONObject location = result.getJsonObject();
                    try {
                        String county = location.getString("city");
                        String township = location.getString("area");
                        // The weather template holds two %s slots, filled with county then
                        // township.
                        WeatherClockWidget.requestWeather(context, appWidgetManager, appWidgetId, state, String.format(Locale.TAIWAN, weatherUrlTemplate, county, township), callback);
                        // This status redraw goes into this method's own RemoteViews and is pushed
                        // below, apart from the views requestWeather builds.
                        bindWeatherViews(context, appWidgetId, views, state, buildStatusText(state, "定位成功"));
                    } catch (JSONException e) {
                        sendCallback = true;
                        // A missing field puts the JSON exception message in the one-shot error
                        // text.
                        errorStatus = e.getMessage();
                        bindWeatherViews(context, appWidgetId, views, state, buildStatusText(state, "定位失敗"));
                    }
                }

                updateAppWidgetSafely(context, appWidgetManager, appWidgetId, views, "update-success");
                if (sendCallback) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                    clearUpdatePending(appWidgetId);
                }
            }

            @Override
            public void onFailure(final HttpRequest request, int errorId, final String errorMessage, final HttpResult result) {
                EventLog.logError("clockwidget", String.format(Locale.TAIWAN, "fail:%d, %s", appWidgetId, errorMessage));
                errorStatus = "連線錯誤";
                bindWeatherViews(context, appWidgetId, views, state, buildStatusText(state, "連線錯誤"));
                updateAppWidgetSafely(context, appWidgetManager, appWidgetId, views, "update-fail");
                if (callback != null) {
                    callback.onComplete();
                }
                clearUpdatePending(appWidgetId);
            }
        });
    }

    /**
     * Returns the cached settings for the id and loads them from storage only on the first
     * request; later changes stay in the cached object.
     */
    private static ClockWidgetSettings getWidgetState(Context context, int appWidgetId) {
        if (widgetStates == null) {
            widgetStates = new androidx.collection.SparseArrayCompat<ClockWidgetSettings>();
        }

        ClockWidgetSettings state = widgetStates.get(appWidgetId);
        if (state == null) {
            state = ClockWidgetSettings.loadSettings(context, appWidgetId);
            widgetStates.put(appWidgetId, state);
        }

        return state;
    }

    /**
     * Signalled when one widget's update finishes, fails, times out or is skipped.
     */
    public static interface UpdateCallback {
        void onComplete();
    }

    /**
     * Dropping the entry makes the next getWidgetState reload the settings from storage.
     */
    public static void removeWidgetState(int appWidgetId) {
        if (widgetStates == null) {
            return;
        }
        widgetStates.remove(appWidgetId);
    }

    /**
     * Refreshed from config at each bind; -1 until the first bind.
     */
    private static int temperatureUnit = -1;

    /**
     * TIME_TICK and screen on/off broadcasts reach only receivers registered at runtime, hence
     * this registration on the application context. The static reference blocks a second
     * registration.
     */
    private static void registerTimeReceiver(Context context) {
        if (timeTickReceiver == null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            timeTickReceiver = new ScreenStateReceiver(context);
            context.getApplicationContext().registerReceiver(timeTickReceiver, filter);
        }
    }

    private static void unregisterTimeReceiver(Context context) {
        if (timeTickReceiver != null) {
            context.getApplicationContext().unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        }
    }

    /**
     * Single-widget entry: starts the wakeful service, then updates with a callback that expects
     * one completion.
     */
    public static void updateWidget(Context context, int appWidgetId, boolean force, boolean immediate) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Intent wakefulIntent = new Intent(context, WakefulService.class);
        EventLog.logError("clockwidget", "startWakefulService");
        WakefulWidget.startWakefulService(context, wakefulIntent);
        updateWidgetInternal(context, appWidgetManager, appWidgetId, new WakefulUpdateCallback(context, wakefulIntent, 1), force, immediate);
    }

    /**
     * A null manager or null ids mean the default manager and every widget of this provider. With
     * no widgets it returns before starting the wakeful service, leaving nothing to release;
     * otherwise one callback counts all the widgets.
     */
    public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean force, boolean immediate) {
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(context);
        }

        if (appWidgetIds == null) {
            ComponentName name = new ComponentName(context, WeatherClockWidget.class);
            appWidgetIds = appWidgetManager.getAppWidgetIds(name);
        }

        int numWidgets = appWidgetIds.length;
        Intent wakefulIntent = new Intent(context, WakefulService.class);
        if (numWidgets == 0) {
            return;
        }

        EventLog.logError("clockwidget", "startWakefulService");
        WakefulWidget.startWakefulService(context, wakefulIntent);

        WakefulUpdateCallback callback = new WakefulUpdateCallback(context, wakefulIntent, numWidgets);
        for (int appWidgetId : appWidgetIds) {
            updateWidgetInternal(context, appWidgetManager, appWidgetId, callback, force, immediate);
        }
    }

    /**
     * Decides for one widget whether to skip, wait or fetch. Every early return calls the
     * callback, so the wakeful count still drops.
     */
    private static void updateWidgetInternal(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final UpdateCallback callback, final boolean force, final boolean immediate) {
        EventLog.logError("clockwidget", String.format(Locale.TAIWAN, "update:%d, %b", appWidgetId, force));

        final ClockWidgetSettings state = getWidgetState(context, appWidgetId);
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_clock_widget);

        // A live deadline skips non-forced updates. The debug line shows now minus the deadline in
        // seconds, which is negative while waiting, e.g. -5 with 5 s left.
        if (!force && isUpdatePending(appWidgetId)) {
            if (callback != null) {
                callback.onComplete();
            }

            if (showDebugInfo) {
                Long nextUpdateTime = nextUpdateTimes.get(appWidgetId);
                bindWeatherViews(context, appWidgetId, views, state,
                        buildStatusText(state, "更新中(" + (System.currentTimeMillis() - nextUpdateTime) / 1000 + "), 取消更新"));
                updateAppWidgetSafely(context, appWidgetManager, appWidgetId, views, "updateAppWidgetInternal");
            }
            return;
        }

        if (showDebugInfo) {
            bindWeatherViews(context, appWidgetId, views, state, buildStatusText(state, "排程更新"));
            updateAppWidgetSafely(context, appWidgetManager, appWidgetId, views, "updateAppWidgetInternal");
        }

        long elapsed = System.currentTimeMillis() - state.lastUpdate;
        EventLog.logError("clockwidget", String.format(Locale.TAIWAN, "d:%d, %d", elapsed, state.updateInterval));
        // Updates when there is no parsed weather, when forced, when elapsed <= 0 (clock moved back
        // or lastUpdate lies ahead), or when elapsed reaches updateInterval. All other cases go to
        // the skip branch.
        if (!(state.weather == null || !state.weather.parsed ? false : !force) || elapsed <= 0 || elapsed >= state.updateInterval) {
            final Runnable weatherRequestTask;
            if (handler == null) {
                handler = new Handler();
            }
            if (state.county == null || state.township == null) {
                // While a location message is still in its 10 s window, the widget completes
                // without a new fix and without setting a deadline.
                if (locationStatus != null && locationDeadline > System.currentTimeMillis()) {
                    if (callback != null) callback.onComplete();
                    return;
                }

                // The pending window covers the location timeout posted below plus 13 s more, so
                // repeated updates don't start a second location request meanwhile.
                setUpdatePending(appWidgetId,
                        LocalLocationService.expirationMillis + LocalLocationService.intervalMillis +
                                3000L + 10000L);

                if (showDebugInfo) {
                    bindWeatherViews(context, appWidgetId, views, state, buildStatusText(state, "排程定位"));
                    updateAppWidgetSafely(context, appWidgetManager, appWidgetId, views, "updateAppWidgetInternal");
                }

                // 無法定位錯誤
                final Runnable locationTimeoutTask = new Runnable() {
                    @Override
                    public void run() {
                        clearUpdatePending(appWidgetId);
                        errorStatus = "無法定位";
                        bindWeatherViews(context, appWidgetId, views, state, buildStatusText(state, "定位逾時"));
                        updateAppWidgetSafely(context, appWidgetManager, appWidgetId, views, "updateAppWidgetInternal");
                        if (callback != null) callback.onComplete();
                    }
                };
                // The timeout fires after expiration plus interval unless LocationResultHandler
                // removes it on a fix. It clears the deadline, sets 無法定位 as the one-shot error,
                // redraws and completes.
                handler.postDelayed(locationTimeoutTask, LocalLocationService.expirationMillis + LocalLocationService.intervalMillis);

                // The listener carries the timeout task so it can cancel it, plus the views,
                // settings and callback for the later request. The service is then started in the
                // foreground to get a fix.
                LocalLocationService.addListener(new LocationResultHandler(appWidgetId, locationTimeoutTask, context, views,
                        state, appWidgetManager, callback, immediate));
                Intent intent = new Intent(context, LocalLocationService.class);
                androidx.core.content.ContextCompat.startForegroundService(context, intent);
            } else {
                // A fixed place blocks repeated updates for 13 s while the request runs; the
                // request lifts the block early when it ends.
                setUpdatePending(appWidgetId, 13000L);

                if (showDebugInfo) {
                    bindWeatherViews(context, appWidgetId, views, state, buildStatusText(state, "排程連線"));
                    updateAppWidgetSafely(context, appWidgetManager, appWidgetId, views, "updateAppWidgetInternal");
                }

                weatherRequestTask = new Runnable() {
                    @Override
                    public void run() {
                        requestWeather(context, appWidgetManager, appWidgetId, state,
                                String.format(Locale.TAIWAN, "daily_weather_via_town?county=%s&township=%s&get_full_data=0&platform=Android&ver=%d", state.county, state.township, 46), callback);
                    }
                };

                // A non-immediate request waits a random 0 to 3 s, spreading out requests from
                // several widgets. Immediate ones, from a single-widget tap or START_SERVICE, run
                // at once.
                handler.postDelayed(weatherRequestTask, immediate ? 0 : (long)(Math.random() * 3000));
            }
        } else {
            // Skip branch: no network, but the widget is redrawn with the current time, which
            // keeps the clock moving on tick timeouts between fetches.
            EventLog.logError("clockwidget", String.format(Locale.TAIWAN, "skip:%d", appWidgetId));
            if (callback != null) {
                callback.onComplete();
            }

            bindWeatherViews(context, appWidgetId, views, state, buildStatusText(state, "無逾時, 停止更新"));
            updateAppWidgetSafely(context, appWidgetManager, appWidgetId, views, "updateAppWidgetInternal");

            return;
        }
    }
}
