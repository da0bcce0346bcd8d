/*
 * Registers the device's push token with the app's server along with its subscribed channel ids,
 * and hands incoming data payloads to NotificationHelper. Registration runs whenever the token
 * changes; its outcome is only logged.
 */
package com.gallatec.taiwansuperweather.fcm;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.gallatec.taiwansuperweather.app.Channel;

import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.PushRegistrar;
import app.http.ResponseCallback;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        registerToken(token);
    }


    private void registerToken(String registrationKey){

        // Subscriptions are loaded before getSubscribedIds is read, so the ids sent with the token
        // reflect the stored state rather than an empty list.
        Channel.loadSubscriptions(MyFirebaseMessagingService.this);
        PushRegistrar.initialize(this);
        PushRegistrar.register(MyFirebaseMessagingService.this, registrationKey, Channel.getSubscribedIds(), new ResponseCallback() {
            @Override
            public void onSuccess(HttpRequest request, HttpResult result) {
                Log.i("telratixMsg(FCM)", "FCM Registration: success");
            }

            @Override
            public void onFailure(HttpRequest request, int statusCode, String data, HttpResult result) {
                Log.i("telratixMsg(FCM)", "FCM Registration: fail: " + data);
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Bundle bundle = new Bundle();

            // Copies each data entry into a Bundle as a string. Messages with an empty data map
            // never reach NotificationHelper.
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }

            NotificationHelper.sendNotification(this, bundle);
        }
    }
}
