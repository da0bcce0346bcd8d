/*
 * Reports whether airplane mode is on by reading the system settings key that matches the device's
 * API level.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class AirplaneModeUtil {
    /**
     * 檢查現在飛航模式是否有啟動
     *
     * @param context Context
     * @return true：啟動、false：未啟動
     */
    public static boolean isAirplaneModeOn(Context context) {
        boolean isOn;

        // From API 17 the key comes from Settings.Global. A missing value defaults to 0, which is
        // reported as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isOn = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        } else {
            isOn = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
        }

        return isOn;
    }
}
