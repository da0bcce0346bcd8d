/*
 * Requests Android runtime permissions for an activity and routes the system's answer to a
 * caller-supplied callback. requestPermissions grants at once when every permission is held;
 * otherwise it asks the system directly or first shows a rationale dialog, and parks the callback
 * in a shared static map keyed by request code. The activity must forward its own permission
 * result to onRequestPermissionsResult, which removes the parked callback and calls onGranted or
 * onDenied once. Reusing a request code before its result arrives replaces the earlier callback.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper2 {
    /**
     * Created lazily on the first stored request and shared across all activities in the process,
     * so pending requests need distinct request codes.
     */
    private static SparseArray<PermissionCallback> pendingCallbacks;

    public interface PermissionCallback {
        void onGranted();

        void onDenied();

        String getRationale();
    }

    /**
     * Returns true only if every permission is granted; with no permissions passed the loop is
     * skipped and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as any one of the permissions wants a rationale, even if the others do not.
     */
    private static boolean shouldShowRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the request code was stored here, so the caller knows the result was
     * consumed. Example: results {GRANTED, DENIED} call onDenied; {GRANTED, GRANTED} call
     * onGranted.
     */
    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (pendingCallbacks == null) {
            return false;
        }

        PermissionCallback callback = pendingCallbacks.get(requestCode);
        if (callback != null) {
            // Removed before the callback runs, so a second delivery of the same code finds
            // nothing and returns false instead of firing again.
            pendingCallbacks.remove(requestCode);
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    callback.onDenied();
                    return true;
                }
            }
            // An interrupted request answers with no results at all: nothing was granted.
            if (grantResults.length == 0) {
                callback.onDenied();
            } else {
                callback.onGranted();
            }
            return true;
        }

        return false;
    }

    public static void requestPermissions(final Activity activity, final int requestCode, final PermissionCallback callback, final String... permissions) {
        // Phone state alone is treated as granted without asking
        if (permissions.length == 1 && permissions[0].equals(Manifest.permission.READ_PHONE_STATE)) {
            callback.onGranted();
            return;
        }

        if (!hasPermissions(activity, permissions)) {
            if (!shouldShowRationale(activity, permissions)) {
                if (pendingCallbacks == null) {
                    pendingCallbacks = new SparseArray<>();
                }
                pendingCallbacks.put(requestCode, callback);
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            } else {
                // If the activity is finishing or destroyed, or the platform is below API 17 where
                // isDestroyed does not exist, no dialog is shown and no callback is called.
                if (!activity.isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !activity.isDestroyed()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("要求權限");
                    builder.setMessage(callback.getRationale());
                    builder.setPositiveButton("繼續", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    if (pendingCallbacks == null) {
                                        pendingCallbacks = new SparseArray<>();
                                    }
                                    // Stored only when Continue is tapped; dismissing the dialog
                                    // counts as a denial instead.
                                    pendingCallbacks.put(requestCode, callback);
                                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                                }
                            }
                    );
                    // Cancelling the dialog, by back press or tapping outside, reports denial and
                    // stores nothing in the map.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            callback.onDenied();
                        }
                    });

                    builder.show();
                }
            }
        } else {
            // All permissions are already held, so nothing is stored and the system is not asked.
            callback.onGranted();
        }
    }
}
