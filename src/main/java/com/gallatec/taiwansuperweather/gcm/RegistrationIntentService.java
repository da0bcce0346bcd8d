package com.gallatec.taiwansuperweather.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.gallatec.taiwansuperweather.R;
import com.gallatec.taiwansuperweather.app.AppSettings;

import telratix.util.gcm.FunctionType;
import telratix.util.gcm.PushRegistrar;
import telratix.util.gcm.RegistrationCallback;

/**
 * IntentService handles one intent at a time on a worker thread, so the blocking network calls
 * below stay off the main thread.
 */
public class RegistrationIntentService extends IntentService
{
    private static final String TAG = "RegIntentService";

    // Topics to subscribe to.
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Any exception from the token fetch, server registration or topic subscription records
        // sentTokenToServer as false.
        try
        {
            // [START register_for_gcm]
            // Initially this call goes out to the network to retrieve the token, subsequent calls are local.
            InstanceID instanceID = InstanceID.getInstance(this);
            // The first call may block on the network. A failure throws and is caught below.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.i(TAG, "GCM Registration Token: " + token);

            // For the push server.
            registerWithServer(token);

            // For Google server (Subscribe to topic channels)
            subscribeToTopics(token);

            // Save the result to the shared preferences
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            // [END register_for_gcm]
        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed to complete token refresh", e);

            // Save the result to the shared preferences
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Notify UI that registration has completed so the progress indicator can be hidden.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent after success and failure alike, and only within this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Register the GCM token with the push server.
     * 註冊GCM的Token到推播伺服器
     *
     * @param gcmToken  The GCM token
     */
    private void registerWithServer(String gcmToken)
    {
        // Settings and registrar are initialised before the tag is read and register is called.
        AppSettings.init(this);
        PushRegistrar.init(this);

        String registrationTag = AppSettings.getRegistrationTag();

        // The callbacks only log. The push server's answer does not change sentTokenToServer.
        PushRegistrar.register(this, gcmToken, registrationTag, new RegistrationCallback()
        {
            @Override
            public void onSuccess(FunctionType functionType, Object extra)
            {
                Log.i(TAG, "GCM Registration: success");
            }

            @Override
            public void onFailure(FunctionType functionType, int returnCode, String returnCodeDescription, Object extra)
            {
                Log.i(TAG, "GCM Registration: fail: " + returnCodeDescription);
            }
        });
    }

    /**
     * Subscribe to the GCM topic channels.
     *
     * @param token The new token.
     */
    private void subscribeToTopics(String token) throws IOException
    {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS)
        {
            // "global" becomes "/topics/global", the prefix MyGcmListenerService checks when a
            // message arrives.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
