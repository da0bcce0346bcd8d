package com.gallatec.taiwansuperweather.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.gallatec.taiwansuperweather.R;
import com.gallatec.taiwansuperweather.SplashActivity;

/**
 * Purpose:
 *  MyGcmListenerService is called by GCM when messages arrive and then builds the notification.
 *
 * 功能：
 *  GCM呼叫MyGcmListenerService在伺服器推播訊息時，然後建立通知
 *
 */
public class MyGcmListenerService extends GcmListenerService
{
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.d("MyGcmListenerService", "From: " + from);
        Log.d("MyGcmListenerService", "Message: " + message);

        if (from.startsWith("/topics/"))
        {
            // message received from some topic.
            // 訊息從某個topic接收
        }

        // Display a notification with the message.
        // 顯示有訊息的通知。
        postNotification(data);
    }

    /**
     * Post a notification with the GCM message bundle.
     * 在狀態列中發送一個帶有GCM訊息資料的通知。
     * @param data  Bundle data from GCM Service.
     */
    private void postNotification(Bundle data)
    {
        // Messages without a serial all post under id -1, so each one replaces the previous such
        // notification.
        int notificationId = -1;

        Notification notification = null;
        if (!data.containsKey("serial"))
        {
            // the bundle does not contain such info.
            // inbundle裡面沒有serial參數
            notification = buildDefaultNotification(notificationId, data);
        }
        else
        {
            // The serial must be a decimal string that fits a long, or Long.valueOf throws. The
            // (int) casts below keep only its low 32 bits.
            long serialId = Long.valueOf(data.getString("serial"));
            if (!data.containsKey("alert_type"))
            {
                // the bundle does not contain such info.
                // inbundle裡面沒有alert_type參數
                notificationId = (int) serialId;
                notification = buildDefaultNotification(notificationId, data);
            }
            else
            {
                String alertType = data.getString("alert_type");
                // A missing alert type and type "2" both get the normal notification.
                if (alertType == null || alertType.equals("2"))
                {
                    // normal notification.
                    // 一般訊息推播。
                    notificationId = 0xBFFFFFFF & (int) serialId;
                    notification = buildDefaultNotification(notificationId, data);
                }
                else if (alertType.equals("1"))
                {
                    // ARTICLE alert type
                    // 文章更新提醒
                    notificationId = 0x7FFFFFFF & (int) serialId;
                    notification = buildArticleNotification(notificationId, data);
                }
                else if (alertType.equals("0"))
                {
                    // DATED alert type
                    // 日期提醒
                    notificationId = 0x3FFFFFFF & (int) serialId;
                    notification = buildDatedNotification(notificationId, data);
                }
                else
                {
                    // Unknown alert types use the full low 32 bits of the serial as the id.
                    notificationId = (int) serialId;
                    notification = buildDefaultNotification(notificationId, data);
                }
            }
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already showing replaces that notification instead of adding
        // another one.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Get the drawable resource Id from the bundle.
     * 從訊息資料中取得圖示的資源Id。
     * @param data  Bundle data from GCM Service.
     * @return      An integer as resource Id. The value is usually as same as the drawable R value.
     */
    private int getIconId(Bundle data)
    {
        // Accepts either "@drawable/name" or a bare resource name.
        String iconName = data.getString("icon", "@drawable/ic_notify");
        if (iconName.startsWith("@drawable/"))
        {
            iconName = iconName.substring("@drawable/".length());
        }
        int iconId = getResources().getIdentifier(iconName, "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so fall back to ic_notify.
        if (iconId == 0)
        {
            iconId = R.drawable.ic_notify;
        }

        return iconId;
    }

    /**
     * Parse the inbundle data and get the color.
     * 解析inbundle裡面的資料然後取得顏色資訊。
     */
    private int getColor(Bundle data)
    {
        String color = data.getString("color", "#568cc9");
        // This is the same color as the default string. It is used when parseColor rejects the
        // given value.
        int colorValue = 0xff568cc9;
        try
        {
            colorValue = Color.parseColor(color);
        } catch (IllegalArgumentException e) { }

        return colorValue;
    }


    /**
     * A common way to build the notification.
     * 一般性建立通知的方式
     */
    private Notification buildNotification(int iconId, int color, String title, String message, PendingIntent intent)
    {
        // The expanded view shows the whole message, while the collapsed text may be cut short.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(message);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Auto-cancel removes the notification once the user taps it.
        Notification notification = new NotificationCompat.Builder(this).setSmallIcon(iconId).setColor(color)
                .setContentTitle(title).setContentText(message).setStyle(bigStyle)
                .setAutoCancel(true).setSound(sound).setContentIntent(intent).build();

        return notification;
    }


    /**
     * Build the Notification with a given GCM message bundle.
     * 利用GCM訊息物件建立通知
     */
    private Notification buildDatedNotification(int notificationId, Bundle data)
    {
        // Only reached when "serial" exists. It is parsed again so the activity gets the full
        // long, not the masked id.
        long serialId = Long.valueOf(data.getString("serial"));
        String date = data.getString("date");
        String title = data.getString("title", "無標題");
        String message = data.getString("text", "無內文");

        int iconId = getIconId(data);
        int color = getColor(data);

        Intent activityIntent = new Intent(this, SplashActivity.class);

        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activityIntent.putExtra("serial", serialId);
        activityIntent.putExtra("date", date);

        // Using the notification id as the request code keeps each notification's PendingIntent
        // and extras separate. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pIntent = PendingIntent.getActivity(this, notificationId, activityIntent, PendingIntent.FLAG_ONE_SHOT);

        return buildNotification(iconId, color, title, message, pIntent);
    }


    /**
     * Build the Notification with a given GCM message bundle.
     * 利用GCM訊息物件建立通知
     */
    private Notification buildArticleNotification(int notificationId, Bundle data)
    {
        long serialId = Long.valueOf(data.getString("serial"));

        String title = getResources().getString(R.string.app_name);
        // For example, title "A" and text "B" give "A《B》".
        String message = String.format("%s《%s》", data.getString("title", "未知作者發表"), data.getString("text", "無標題"));

        // Article notifications ignore any icon or color sent in the bundle.
        int iconId = R.drawable.ic_notify;
        int color = 0xff568cc9;

        Intent activityIntent = new Intent(this, SplashActivity.class);

        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activityIntent.putExtra("articleId", serialId);

        PendingIntent pIntent = PendingIntent.getActivity(this, notificationId, activityIntent, PendingIntent.FLAG_ONE_SHOT);

        return buildNotification(iconId, color, title, message, pIntent);
    }

    /**
     * Build a simple Notification with a given bundle GCM data.
     * 利用GCM訊息物件建立簡易的通知
     */
    private Notification buildDefaultNotification(int notificationId, Bundle data)
    {
        String title = data.getString("title", "無標題");
        String message = data.getString("text", "無內文");
        int iconId = getIconId(data);
        int color = getColor(data);

        Intent activityIntent = new Intent(this, SplashActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Opens the app without extras.
        PendingIntent pIntent = PendingIntent.getActivity(this, notificationId, activityIntent, PendingIntent.FLAG_ONE_SHOT);

        return buildNotification(iconId, color, title, message, pIntent);
    }
}
