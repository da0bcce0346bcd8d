/*
 * Registers this device for push messages by sending the device's Android ID, a push token and a
 * channel list as a GET query to a fixed push server. registerWithFirebase first fetches the token
 * from Firebase Instance ID asynchronously and then calls register with it. Both paths report
 * through the given ResponseCallback.
 */
package app.http;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;

public class PushRegistrar {
    public static void initialize(Context context){
        HttpUtil.initialize(context);
    }
    private static String getAndroidId(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    public static void register(final Context context, String regId, int[] channel, ResponseCallback callback){
        String ch;
        // Channels become a comma-separated list, for example {3, 7, 9} gives "3,7,9". A null or
        // empty array gives an empty channels value.
        if(channel==null || channel.length==0) ch = "";
        else{
            StringBuilder sb = new StringBuilder();
            sb.append(channel[0]);
            for(int i=1; i<channel.length; i++) sb.append(",").append(channel[i]);
            ch = sb.toString();
        }
        String url = String.format("register?id=%s&app=%s&os=2&token=%s&channels=%s", getAndroidId(context), "YOUR_APP_ID", regId, ch);
        HashMap<String, String> params = new HashMap<>();
        Log.i("appdevMsg", url);
        // All data travels in the query string built above, so the parameter map is sent empty and
        // the headers are null.
        HttpUtil.request(HttpMethod.GET, "http://push.example/", url, null, params, callback);
    }
    public static void registerWithFirebase(final Context context, final int[] channel, final ResponseCallback callback){
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w("appdevMsg", "getInstanceId failed", task.getException());
                    // A failed token lookup reports UNKNOW with a new exception rather than the
                    // task's own, and register is never called.
                    callback.failWithException(ResponseJson.ErrorCode.UNKNOW, new RuntimeException(), null);
                    return;
                }

                // Get new Instance ID token
                InstanceIdResult result = task.getResult();
                String token = result.getToken();
                PushRegistrar.register(context, token, channel, callback);
            }
        });
    }
}
