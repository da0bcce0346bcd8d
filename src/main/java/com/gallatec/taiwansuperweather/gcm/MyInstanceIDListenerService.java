package com.gallatec.taiwansuperweather.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Purpose:
 *  MyInstanceIDListenerService takes care a case in InstanceID from GCM that tokens can be refreshed at any time.
 *  It starts RegistrationIntentService to refresh the token and register it with the push server.
 *
 * 功能：
 *  MyInstanceIDListenerService處理當Token在InstanceID來自GCM可以重新整理的情況。
 *   啟動RegistrationIntentService來重新整理Token並註冊至推播伺服器
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService
{
    /**
     * This callback method is called when google decides to refresh the
     * security token for the sender ID / application instance.
     */
    @Override
    public void onTokenRefresh()
    {
        // A refreshed token is handled by rerunning the full registration: a new token is fetched,
        // sent to the push server and subscribed to the topics again.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
