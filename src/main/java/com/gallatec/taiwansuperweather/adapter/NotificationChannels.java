/*
 * Registers three notification channels: a silent background-service channel, plus high-importance
 * daily-weather and push channels with lights and vibration.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannels {
	@TargetApi(Build.VERSION_CODES.O)
	public static void createChannels(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (notificationManager == null) {
			return;
		}

		NotificationChannel foregroundService = new NotificationChannel("twSuperWeather_service",
				"背景服務", NotificationManager.IMPORTANCE_NONE);
		foregroundService.setDescription("背景服務執行通知");
		foregroundService.enableLights(false);
		foregroundService.enableVibration(false);
		foregroundService.setShowBadge(false);

		NotificationChannel daily = new NotificationChannel("twSuperWeather_daily",
				"每日通知", NotificationManager.IMPORTANCE_HIGH);
		daily.setDescription("於設定時間通知您目前天氣");
		daily.enableLights(true);
		daily.enableVibration(true);
		daily.setShowBadge(false);

		NotificationChannel notify = new NotificationChannel("twSuperWeather_notify",
				"推播", NotificationManager.IMPORTANCE_HIGH);
		notify.setDescription("通知您最新警特報或天氣動態");
		notify.enableLights(true);
		notify.enableVibration(true);
		notify.setShowBadge(true);

		// Recreating an existing ID keeps the user's importance and alert settings, updating only
		// name and description.
		notificationManager.createNotificationChannel(foregroundService);
		notificationManager.createNotificationChannel(daily);
		notificationManager.createNotificationChannel(notify);
	}
}
