/*
 * Checks that Google Play services are available and that the location settings allow location
 * use, reporting each outcome through a callback. When the user has to act, it launches the Play
 * services dialog or a settings resolution with a request code the caller chooses. It then parks a
 * callback under that code in a static SparseArray. The host activity must pass its activity
 * results to onActivityResult, which removes the parked callback and completes it; otherwise the
 * callback never fires. A request code of zero or less skips the prompt and reports failure at
 * once.
 */
package app.location;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.SparseArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.images.IntentResultCallback;

public class LocationChecker {
    public interface ResultCallback{
        public void onPlayServicesResult(boolean isOK);
    }
    public static void checkPlayServices(Activity activity, int RQ_CHECK_PLAYSVC, final ResultCallback callback) {
        final int errState = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (errState != ConnectionResult.SUCCESS) {
            if(RQ_CHECK_PLAYSVC>0){
                // The dialog's outcome arrives later through onActivityResult. A second check
                // using the same request code replaces the callback parked earlier.
                GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, errState, RQ_CHECK_PLAYSVC);
                if(pendingCallbacks==null) pendingCallbacks = new SparseArray<>();
                pendingCallbacks.put(RQ_CHECK_PLAYSVC, new IntentResultCallback<Intent>(){
                    @Override
                    public void onResult(boolean isOK, Intent data) {
                        callback.onPlayServicesResult(isOK);
                    }
                });
            }
            else callback.onPlayServicesResult(false);
        }
        else callback.onPlayServicesResult(true);
    }
    
    public interface LocationCallback2{
        public void onResult(boolean isOK, String msg);
        public void onStatus(String msg, String detail);
        public void onFailure(String msg, Throwable e);
    }

    public static void checkLocationSettings(Activity activity, final int RQ_CHECK_SETTING, final LocationCallback2 callback){
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_NO_POWER))
                .setAlwaysShow(false);

        SettingsClient client = LocationServices.getSettingsClient(activity);
        client.checkLocationSettings(builder.build())
                .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                    public void onComplete(Task<LocationSettingsResponse> task) {
                        try {
                            // getResult rethrows a failed check as ApiException, which sends it to
                            // the status-code switch below.
                            LocationSettingsResponse response = task.getResult(ApiException.class);
                            LocationSettingsStates states = response.getLocationSettingsStates();
                            // Reports which providers exist and which are usable, for example
                            // "GPS(OK):true, network(NA):false", before the success result.
                            callback.onStatus("setting", String.format("GPS(%s):%b, network(%s):%b",
                                    (states.isGpsPresent()?"OK":"NA"), states.isGpsUsable(),
                                    (states.isNetworkLocationPresent()?"OK":"NA"), states.isNetworkLocationUsable()
                            ));
                            callback.onResult(true, "成功");
                        }
                        catch(ApiException e){
                            switch (e.getStatusCode()){
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    // The callback is parked only after the resolution screen
                                    // starts, so a failed launch leaves no entry behind.
                                    if(RQ_CHECK_SETTING>0){
                                        try {
                                            // Only a ResolvableApiException can start a
                                            // resolution, so a failed cast is reported the same
                                            // way as a failed launch.
                                            ResolvableApiException resolvable = (ResolvableApiException) e;
                                            resolvable.startResolutionForResult(
                                                    activity, RQ_CHECK_SETTING);
                                            if(pendingCallbacks==null) pendingCallbacks = new SparseArray<>();
                                            pendingCallbacks.put(RQ_CHECK_SETTING, new IntentResultCallback<Intent>(){
                                                @Override
                                                public void onResult(boolean isOK, Intent data) {
                                                    callback.onResult(isOK, (isOK?"成功":"定位服務已關閉"));
                                                }
                                            });
                                        }
                                        catch (IntentSender.SendIntentException e1) {
                                            // Each failure calls onFailure and then
                                            // onResult(false), so callers receive both.
                                            callback.onFailure("googleApiClient check", e1);
                                            callback.onResult(false, e1.toString());
                                        }
                                        catch (ClassCastException e1) {
                                            callback.onFailure("googleApiClient check", e1);
                                            callback.onResult(false, e1.toString());
                                        }
                                    }
                                    else callback.onResult(false, "定位服務已關閉，請檢查設定");
                                    break;
                                // This status means the settings cannot be changed on this device,
                                // so no dialog is offered.
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: callback.onResult(false, "此裝置不支援定位服務");
                                    break;
                                default: callback.onResult(false, "未知的錯誤");
                                    break;
                            }
                        }
                    }
                });
    }

    private static SparseArray<IntentResultCallback<Intent>> pendingCallbacks;
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data){
        // Returns false when nothing was ever parked or the code is not one parked here, so the
        // activity can handle that result itself.
        if(pendingCallbacks==null) return false;
        IntentResultCallback<Intent> callback = pendingCallbacks.get(requestCode);
        if(callback!=null){
            // Removing the entry before calling back makes each callback fire at most once. It
            // also lets that callback park a new one under the same code without it being erased.
            pendingCallbacks.remove(requestCode);
            // Only RESULT_OK counts as success, so a dismissed dialog gives false.
            callback.onResult(resultCode==Activity.RESULT_OK, data);
            return true;
        }
        else return false;
    }
}
