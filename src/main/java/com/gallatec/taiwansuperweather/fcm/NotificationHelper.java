/*
 * Turns a key/value payload into a system notification. sendNotification picks one of three paths.
 * Payloads with a serial are remote pushes, and their alert_type selects the article, alert or
 * default builder. Payloads with a title or text become a plain message. Anything else fetches
 * current weather alerts for the saved county and township and posts them from the HTTP callback.
 * Every builder shares buildNotification and uses the notification id as its PendingIntent request
 * code. The remote and plain-message paths post once at the end; the fetch path posts on its own
 * and leaves baseNotify null.
 */
package com.gallatec.taiwansuperweather.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import com.gallatec.taiwansuperweather.R;
import com.gallatec.taiwansuperweather.SplashActivity;
import com.gallatec.taiwansuperweather.app.Alert;
import com.gallatec.taiwansuperweather.app.Channel;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.WidgetSettings;

import app.http.ApiRequest;
import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.ResponseCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import telratix.util.log.EventLog;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationHelper {
    public static void sendNotification(final Context context, Bundle data) {

        EventLog.logError("telratixMsg(UTL)", "onMessageReceived:sendNotification");

        // Logs each payload entry with its value and runtime class, which shows which path the
        // payload will take.
        Iterator<String> iterator = data.keySet().iterator();
        while (iterator.hasNext())
        {
            String key = iterator.next();
            Object value = data.get(key);
            EventLog.logError("telratixMsg(UTL)", String.format("%s : %s (%s)", key, value.toString(), value.getClass().getName()));
        }

        // Stays null on the alert-fetch path, which posts from its own callback, so the shared
        // notify at the end is skipped there.
        Notification baseNotify = null;
        int notificationCode = 0;

        if (data.containsKey("serial"))  //remote notification
        {
            // Parsed as a long but cast to int below, so only its low 32 bits reach the
            // notification id. A non-numeric serial throws NumberFormatException out of this
            // method.
            long serial = Long.valueOf(data.getString("serial"));

            if (data.containsKey("alert_type"))
            {
                String alertType = data.getString("alert_type");
                EventLog.logError("telratixMsg(UTL)", "onMessageReceived 3, alert_type=" + alertType);

                // A null type and type "2" both fall to the else branch below. Only "1" and "0"
                // get dedicated builders; any other value uses the default builder with the raw
                // serial.
                if (alertType != null && !alertType.equals("2")) {
                    if (alertType.equals("1"))
                    {
                        // Each alert type gets its own mask on the id. For a serial whose int form
                        // is 0xC0000005, an article keeps 0x40000005 (sign bit cleared) and a
                        // remote alert gets 0x00000005 (top two bits cleared). Type "2" or null
                        // gets 0x80000005 (bit 30 cleared). Local alerts in the callback use the
                        // remote-alert mask, so a remote and a local alert with one serial share
                        // an id and replace each other.
                        notificationCode = 0x7fffffff & (int)serial;
                        baseNotify = bindArticleNotify(context, notificationCode, data);
                    }
                    else if (alertType.equals("0"))
                    {
                        notificationCode = 0x3fffffff & (int)serial;
                        baseNotify = bindRemoteAlertNotify(context, notificationCode, data);
                    }
                    else
                    {
                        notificationCode = (int)serial;
                        baseNotify = bindDefaultNotify(context, notificationCode, data);
                    }
                }
                else
                {
                    notificationCode = 0xbfffffff & (int)serial;
                    baseNotify = bindDefaultNotify(context, notificationCode, data);
                }
            }
            else{
                EventLog.logError("telratixMsg(UTL)", "onMessageReceived 4:unknow");
                // Without alert_type the low 32 bits of the serial are the id unchanged, the same
                // as an unrecognized alert type.
                notificationCode = (int)serial;
                baseNotify = bindDefaultNotify(context, notificationCode, data);
            }
        }
        else if (data.containsKey("title") || data.containsKey("text"))  //local notification for normal message
        {
            // Every plain message shares id -1, so each new one replaces the previous one if it is
            // still shown.
            notificationCode = -1;
            baseNotify = bindDefaultNotify(context, notificationCode, data);
        }
        else{  //local notification for static alert
            EventLog.logError("telratixMsg(UTL)", "onMessageReceived 1:local");

            // Loads the saved county and township from the cfg file in app storage. A failed load
            // is only logged, and the check below then sees whatever the store already held.
            WidgetSettings cfg=GlobalVariable.getConfigStore();
            try {
                cfg.load(new File(context.getFilesDir(), "cfg"));
            }
            catch(IOException ex) {
                EventLog.logError("telratixMsg(UTL)", ex.toString());
            }

            Channel.loadSubscriptions(context);
            // Defaults to 0 when the payload has no channel. Integer.valueOf throws on a
            // non-numeric value.
            int channelId = 0;

            if (data.containsKey("channel")) {
                channelId = Integer.valueOf(data.getString("channel"));
            }

            // The request is sent only when both location fields are set and the channel is
            // subscribed. Otherwise the values are logged and nothing is posted.
            if (!TextUtils.isEmpty(cfg.alertCounty) && !TextUtils.isEmpty(cfg.alertTownship) && Channel.isSubscribed(channelId)) {

                String cityName = cfg.alertCounty;
                String townName = cfg.alertTownship;

                // app version code reported to the alert API
                int version = 46;
                String serverUrl = String.format(Locale.TAIWAN, "special_weather_alert?county=%s&township=%s&platform=Android&ver=%d", cityName, townName, version);
                EventLog.logError("telratixMsg(UTL)", serverUrl);

                // Copied to a final local so the anonymous callback can capture it.
                final int selectedChannel = channelId;

                ApiRequest.init(context, "https://api.superweather.tw/");
                ApiRequest.get(serverUrl).send(new ResponseCallback() {
                    @Override
                    public void onSuccess(HttpRequest request, HttpResult result) {

                        // A non-array response is logged and returns before saveCache, so the
                        // cache is not written on this path.
                        if (!result.isJsonArray()) {
                            EventLog.logError("telratixMsg(UTL)", "" + result.getData());
                            return;
                        }

                        SparseArray<ArrayList<Alert>> groupedAlerts = new SparseArray<>();

                        // Loaded before any Alert is built. saveCache at the end writes it back
                        // after markRead has run.
                        Alert.loadCache(context);

                        try {
                            JSONArray alertsArray = result.getJsonArray();
                            EventLog.logError("telratixMsg(UTL)", "" + alertsArray.length());

                            for (int i = 0; i < alertsArray.length(); ++i)
                            {
                                Alert alert = new Alert(alertsArray.getJSONObject(i));
                                EventLog.logError("telratixMsg(UTL)", (alert.read ? "*" : "") + alertsArray.getJSONObject(i).toString());

                                // Skips alerts already read or lacking a title or content; the
                                // rest are grouped by their own channel field.
                                if (alert.read || TextUtils.isEmpty(alert.title) || TextUtils.isEmpty(alert.content))
                                {
                                    continue;
                                }

                                int channelId = alert.channel;
                                ArrayList<Alert> channelAlerts = groupedAlerts.get(channelId);
                                if (channelAlerts == null) {
                                    channelAlerts = new ArrayList<>();
                                    groupedAlerts.put(channelId, channelAlerts);
                                }
                                channelAlerts.add(alert);
                            }

                            // An empty group map with a non-empty array means every alert was
                            // filtered out; an empty array means the server returned none.
                            if (groupedAlerts.size() == 0)
                            {
                                if (alertsArray.length() > 0) {
                                    EventLog.logError("telratixMsg(UTL)", "no available alert data (all pushed)");
                                }
                                else {
                                    EventLog.logError("telratixMsg(UTL)", "no alert data (wrong locate or time?)");
                                }
                            }
                        }
                        catch (JSONException ex)
                        {
                            EventLog.logError("telratixMsg(UTL)", ex.toString());
                        }

                        if(groupedAlerts.size()!=0) {
                            NotificationManager notificationManager = null;
                            // One timestamp, taken before the loop, is passed to markRead for
                            // every alert posted in this batch.
                            long nowTime = new Date().getTime();

                            // Only alerts in the channel named by the payload are posted; groups
                            // for other channels are dropped.
                            ArrayList<Alert> availableAlerts = groupedAlerts.get(selectedChannel);
                            if (availableAlerts != null && availableAlerts.size() > 0) {
                                for (Alert alert : availableAlerts) {

                                    if (notificationManager == null) {
                                        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    }

                                    // Same mask as remote alerts of type "0", so both produce the
                                    // same id for the same serial.
                                    int notificationCode = 0x3fffffff & (int) alert.serial;

                                    Notification baseNotify = bindLocalAlertNotify(context, notificationCode, alert);
                                    notificationManager.notify(notificationCode, baseNotify);

                                    // Recorded as read after posting, using the batch timestamp.
                                    Alert.markRead(alert, nowTime);
                                }
                            } else {
                                EventLog.logError("telratixMsg(UTL)", String.format(Locale.TAIWAN, "no alert data (wrong channel:%d?)", selectedChannel));
                            }
                        }

                        // Also reached after a JSONException, since the catch only logs.
                        Alert.saveCache();
                    }

                    @Override
                    public void onFailure(HttpRequest request, int statusCode, String data, HttpResult result) {
                        EventLog.logError("telratixMsg(UTL)", data);
                    }
                });
            }
            else {
                EventLog.logError("telratixMsg(UTL)", String.format(Locale.TAIWAN, "no alert data. please check: %s, %s, %d", cfg.alertCounty, cfg.alertTownship, channelId));
            }
        }

        // Null only on the fetch path; every other branch assigns a builder result.
        if (baseNotify == null)
        {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationCode, baseNotify);
    }

    /**
     * Builds a plain notification from the title, text, icon and color extras, each with a
     * fallback, which opens SplashActivity without extras.
     */
    private static Notification bindDefaultNotify(Context context, int requestCode, Bundle data)
    {
        String title = data.getString("title", "無標題");
        String content = data.getString("text", "無內文");

        int iconResId = getIconResId(context, data);
        int colorValue = getColor(data);

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is the notification id, so PendingIntents for different notifications
        // do not match and overwrite each other's extras. FLAG_ONE_SHOT lets each one fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

        EventLog.logError("telratixMsg(UTL)", String.format("bindDefaultNotify, %s, %s", title, content));
        return buildNotification(context, "text", iconResId, colorValue, title, content, pendingIntent);
    }

    private static int getIconResId(Context context, Bundle data)
    {
        String iconName = data.getString("icon", "@drawable/ic_notify");
        if (iconName.startsWith("@drawable/")) {
            iconName = iconName.substring("@drawable/".length());
        }

        Resources res = context.getResources();

        int iconResId = res.getIdentifier(iconName, "drawable", context.getPackageName());
        if (iconResId == 0) iconResId = R.drawable.ic_notify;

        return iconResId;
    }

    /**
     * Parses a "#rrggbb" or "#aarrggbb" color extra with Color.parseColor. A malformed string
     * throws IllegalArgumentException and yields the default, the opaque ARGB form of "#568cc9".
     */
    private static int getColor(Bundle data)
    {
        int colorDefaultValue = 0xff568cc9;
        int colorValue = colorDefaultValue;

        String colorString = data.getString("color", "#568cc9");
        try {
            colorValue = Color.parseColor(colorString);
        }
        catch (IllegalArgumentException ex) {
            colorValue = colorDefaultValue;
        }

        return colorValue;
    }

    /**
     * Assembles an auto-cancelling notification on the "twSuperWeather_notify" channel. It uses
     * the default notification sound, big-text style so long content expands, and the given tap
     * intent.
     */
    private static Notification buildNotification(Context context, final String notificationType, int iconResId, int colorValue, String title, String content, PendingIntent pendingIntent)
    {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(content);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, "twSuperWeather_notify");
        notifyBuilder .setSmallIcon(iconResId);
        notifyBuilder .setColor(colorValue);
        notifyBuilder .setContentTitle(title);
        notifyBuilder .setContentText(content);
        notifyBuilder .setStyle(style);
        notifyBuilder .setAutoCancel(true);
        notifyBuilder .setSound(defaultSoundUri);
        notifyBuilder .setContentIntent(pendingIntent);

        return notifyBuilder .build();
    }

    /**
     * Alert push. It works like the default builder but passes the serial, as a long, and the date
     * to SplashActivity as extras.
     */
    private static Notification bindRemoteAlertNotify(Context context, int requestCode, Bundle data)
    {
        long serial = Long.valueOf(data.getString("serial"));
        String dateTime = data.getString("date");
        String title = data.getString("title", "無標題");
        String content = data.getString("text", "無內文");

        int iconResId = getIconResId(context, data);
        int colorValue = getColor(data);

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("serial", serial);
        intent.putExtra("date", dateTime);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

        EventLog.logError("telratixMsg(UTL)", String.format("bindAlertNotify(globe), %s, %s", title, content));
        return buildNotification(context, "alert", iconResId, colorValue, title, content, pendingIntent);
    }

    /**
     * Alert from the fetched list. It uses the fixed icon and default color, with the alert's
     * serial and date as extras.
     */
    private static Notification bindLocalAlertNotify(Context context, int requestCode, Alert alert)
    {
        int iconResId = R.drawable.ic_notify;
        int colorValue = 0xff568cc9;

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("serial", alert.serial);
        intent.putExtra("date", alert.date);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

        EventLog.logError("telratixMsg(UTL)", String.format("bindAlertNotify(local), %s, %s", alert.title, alert.content));
        return buildNotification(context, "alert", iconResId, colorValue, alert.title, alert.content, pendingIntent);
    }

    /**
     * Article push. The title is the app name, and the content is the title extra followed by the
     * text extra in 《》 brackets, with placeholder fallbacks. The serial is passed as articleId.
     */
    private static Notification bindArticleNotify(Context context, int requestCode, Bundle data)
    {
        long articleId = Long.valueOf(data.getString("serial"));

        String title = context.getResources().getString(R.string.app_name);
        String content = String.format("%s《%s》",  data.getString("title", "未知作者發表"), data.getString("text", "無標題"));

        int iconResId = R.drawable.ic_notify;
        int colorValue = 0xff568cc9;

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("articleId", articleId);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

        EventLog.logError("telratixMsg(UTL)", String.format("bindArticleNotify, %s, %s", title, content));
        return buildNotification(context, "article", iconResId, colorValue, title, content, pendingIntent);
    }
}
