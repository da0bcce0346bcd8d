package com.branelin.nativeads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: a native ad request. It makes no
 * network request; makeRequest() answers on the main looper with a plain ad whose texts name the
 * placement (no image), or with NETWORK_NO_FILL while a test has set {@link #noFill}.
 */
public class BranelinNative {

    /** Set only by tests: every Branelin load (native and banner) then answers "no fill". */
    public static boolean noFill;

    public interface BranelinNativeNetworkListener {
        void onNativeLoad(NativeResponse response);

        void onNativeFail(NativeErrorCode errorCode);
    }

    public interface BranelinNativeEventListener {
        void onNativeClick(View view);

        void onNativeImpression(View view);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private BranelinNativeNetworkListener networkListener;
    private BranelinNativeEventListener eventListener;

    public BranelinNative(Activity activity, String adUnitId, String adType, BranelinNativeNetworkListener listener) {
        this.adUnitId = adUnitId;
        networkListener = listener;
    }

    public void setNativeEventListener(BranelinNativeEventListener listener) {
        eventListener = listener;
    }

    public void makeRequest(RequestParameters requestParameters) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (networkListener == null) return;
                if (noFill) {
                    networkListener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
                } else {
                    networkListener.onNativeLoad(new NativeResponse(adUnitId, eventListener));
                }
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        networkListener = null;
        eventListener = null;
    }
}
