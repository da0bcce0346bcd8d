package com.branelin.nativeads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: a native ad request. It makes no
 * network request; makeRequest() reports onNativeFail(NETWORK_NO_FILL) on the main looper.
 */
public class BranelinNative {

    public interface BranelinNativeNetworkListener {
        void onNativeLoad(NativeResponse response);

        void onNativeFail(NativeErrorCode errorCode);
    }

    public interface BranelinNativeEventListener {
        void onNativeClick(View view);

        void onNativeImpression(View view);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BranelinNativeNetworkListener networkListener;

    public BranelinNative(Activity activity, String adUnitId, String adType, BranelinNativeNetworkListener listener) {
        networkListener = listener;
    }

    /** No ad is shown, so there are no clicks or impressions to report. */
    public void setNativeEventListener(BranelinNativeEventListener listener) {
    }

    public void makeRequest(RequestParameters requestParameters) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (networkListener != null) {
                    networkListener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        networkListener = null;
    }
}
