/*
 * Serves as the base activity that wires each screen into Firebase Analytics, Crashlytics and
 * comScore. Firebase Analytics and Crashlytics are set up in onCreate, the simple class name is
 * reported as the screen name on every resume, and a broadcast receiver is registered on resume
 * and unregistered on pause. Event helpers send each event to both Firebase Analytics and
 * comScore. Timed events are kept in a map between a start call and the matching end call.
 */
package com.gallatec.taiwansuperweather.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.comscore.Analytics;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses must let onCreate run before calling the logging helpers, because analytics is
 * assigned there.
 */
public class BaseActivity extends AppCompatActivity {
    protected FirebaseAnalytics analytics;
    protected Handler handler = new Handler();
    private IntentFilter intentFilter;
    /**
     * Created once, on the first resume, and reused afterwards, so onPause unregisters the same
     * instance that onResume registered.
     */
    private BroadcastReceiver localResultReceiver;
    /**
     * Maps a "category-name-label" key to the start time in milliseconds since the epoch.
     */
    private HashMap<String, Long> timedEventStarts = new HashMap<>();

    /**
     * Static so it can be called without an activity. The message combines the parser's
     * description of the throwable, its localized message and the caller's description, in the
     * form "desc-localized(description)". It goes to both crash services at ERROR level when fatal
     * and WARN otherwise, under the tag "BA".
     */
    @SuppressWarnings("deprecation")
    public static void logException(Context context, String description, Throwable e,
                                    boolean fatal) {
        String message = String.format("%s-%s(%s)", new StandardExceptionParser(context, null)
                .getDescription(Thread.currentThread().getName(), e), e.getLocalizedMessage(), description);
        FirebaseCrash.logcat(fatal ? android.util.Log.ERROR : android.util.Log.WARN, "BA", message);
        FirebaseCrash.report(e);
        Crashlytics.log(fatal ? android.util.Log.ERROR : android.util.Log.WARN, "BA", message);
        Crashlytics.logException(e);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c.a.a.a.a_2.a((Context) this).a(this);
        analytics = FirebaseAnalytics.getInstance(this);
        // Crashlytics is initialized on every activity creation, after Firebase Analytics is
        // obtained.
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        c.a.a.a.a_2.a((Context) this).b(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before the first resume the receiver is still null, so there is nothing to unregister.
        if (localResultReceiver != null) {
            try {
                // Unregistering a receiver that is not currently registered throws
                // IllegalArgumentException, which is swallowed here.
                unregisterReceiver(localResultReceiver);
            } catch (IllegalArgumentException ignored) {
                // Receiver not registered.
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        c.a.a.a.a_2.a((Context) this).c(this);
        // Each subclass is reported under its own simple class name, for example "MainActivity",
        // unless it overrides setScreenName.
        setScreenName(getClass().getSimpleName());

        if (localResultReceiver == null) {
            // Only broadcasts with this exact action reach the receiver. Each one shows its
            // "extra_message" string extra as a short toast.
            intentFilter = new IntentFilter("taiwansuperweather.LocalLocationService.intent.action.OnResult");
            localResultReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Toast.makeText(getApplicationContext(),
                                   intent.getStringExtra("extra_message"),
                                   Toast.LENGTH_SHORT).show();
                }
            };
        }
        // Registration happens on every resume and is paired with the unregister in onPause, so
        // the toast appears only while the activity is in the foreground.
        registerReceiver(localResultReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // isDestroyed exists only from API 17. On API 17 and later, a request made after
        // destruction is dropped silently. On older devices it is always forwarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Sends the same category and action to Firebase Analytics, where the category becomes the
     * event name, and to comScore as a view event.
     */
    @Deprecated
    public void logEvent(String category, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        analytics.logEvent(category, bundle);
        Map<String,String> measurement = new HashMap<>();
        measurement.put("category", category);
        measurement.put("action", action);
        Analytics.notifyViewEvent(measurement);
    }

    @Deprecated
    public void logEventWithLabel(String category, String action,
                                  String label) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        analytics.logEvent(category, bundle);
        Map<String,String> measurement = new HashMap<>();
        measurement.put("category", category);
        measurement.put("action", action);
        measurement.put("label", label);
        Analytics.notifyViewEvent(measurement);
    }

    public void startTimedEvent(String category, String name,
                                String label) {
        // Example: ("ui", "load", "home") is stored under "ui-load-home". A second start with the
        // same three values overwrites the earlier start time. Null parts appear as "null" in the
        // key.
        timedEventStarts.put(String.format("%s-%s-%s", category, name, label), System.currentTimeMillis());
    }

    public void endTimedEvent(String category, String name, String label) {
        String tag = String.format("%s-%s-%s", category, name, label);
        // remove makes each start usable once: an end without a matching start, or a second end,
        // logs nothing.
        Long startTime = timedEventStarts.remove(tag);
        if (startTime != null) {
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putString("label", label);
            // The duration is elapsed milliseconds as a string, for example a start at 1000 and an
            // end at 1250 give "250".
            bundle.putString("duration", String.valueOf(System.currentTimeMillis() - startTime));
            analytics.logEvent(category, bundle);
            Map<String,String> measurement = new HashMap<>();
            measurement.put("category", category);
            measurement.put("name", name);
            measurement.put("label", label);
            measurement.put("duration", String.valueOf(System.currentTimeMillis() - startTime));
            Analytics.notifyViewEvent(measurement);
        }
    }

    protected void setScreenName(String viewName) {
        analytics.setCurrentScreen(this, viewName, null);
    }

    public void logError(String description, Throwable e,
                         boolean fatal) {
        // Unlike logException, the message uses the throwable's toString, so e must not be null.
        String message = String.format("%s(%s)", e.toString(), description);
        FirebaseCrash.logcat(fatal ? android.util.Log.ERROR : android.util.Log.WARN, "BA", message);
        FirebaseCrash.report(e);
        Crashlytics.log(fatal ? android.util.Log.ERROR : android.util.Log.WARN, "BA", message);
        Crashlytics.logException(e);
    }
}
