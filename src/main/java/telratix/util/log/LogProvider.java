package telratix.util.log;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.FileProvider;

public class LogProvider extends FileProvider {
    /**
     * Reads the authority from the application meta-data key "telratix.util.logprovider.authorities".
     * Returns null if that key, or any application meta-data at all, is absent.
     */
    public static String getAuthorities(Context context)
            throws PackageManager.NameNotFoundException
    {
        PackageManager packageManager = context.getPackageManager();
        PackageItemInfo itemInfo = packageManager.getApplicationInfo(
            context.getApplicationContext().getPackageName(),
            PackageManager.GET_META_DATA
        );
        Bundle metaData = itemInfo.metaData;
        return metaData == null ? null : metaData.getString("telratix.util.logprovider.authorities");
    }
}
