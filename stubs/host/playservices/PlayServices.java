package playservices;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;

/**
 * Stand-in for the device's Google Play services, which the Robolectric host lacks: the app's
 * availability check passes, a push token is handed out, the location settings are those of the
 * device's LocationManager, and the fused location client reports that LocationManager's fix
 * ({@link #locate}).
 * Installed for every test through robolectric.properties.
 */
public class PlayServices {
    /** Puts the device at (lat, lng): its LocationManager has that fix, set the way Robolectric allows. */
    public static void locate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** The push token that Play services hands out on a device. */
    @Implements(FirebaseInstanceId.class)
    public static class ShadowInstanceId {
        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            // Fixed id and token on every call, unlike Firebase, which gets them from its servers
            // for this app install.
            return Tasks.forResult(new InstanceIdResult() {
                public String getId() {
                    return "instance-1";
                }

                public String getToken() {
                    return "token-1";
                }
            });
        }
    }

    @Implements(GoogleApiAvailability.class)
    public static class ShadowApiAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            // Always SUCCESS, whatever minApkVersion, whereas Play services reports a missing,
            // disabled or outdated install.
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return (FusedLocationProviderClient) Proxy.newProxyInstance(PlayServices.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                        Location location = context.getSystemService(LocationManager.class)
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        // Each requestLocationUpdates call posts the last GPS fix once, or nothing
                        // if there is none, and ignores the request and looper; the real client
                        // keeps sending updates until they are removed.
                        if (method.getName().equals("requestLocationUpdates") && location != null) {
                            final LocationCallback callback = (LocationCallback) args[1];
                            final LocationResult result = LocationResult.create(Collections.singletonList(location));
                            new Handler(Looper.getMainLooper()).post(() -> callback.onLocationResult(result));
                        }
                        // removeLocationUpdates and every other method except getLastLocation do
                        // nothing and complete with null.
                        return Tasks.forResult(method.getName().equals("getLastLocation") ? location : null);
                    });
        }

        /** Location settings as the device's LocationManager has them: when off, the answer offers to turn it on. */
        @Implementation
        protected static SettingsClient getSettingsClient(Context context) {
            PendingIntent turnOn = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            // The request passed to checkLocationSettings is ignored; only whether location is
            // enabled decides the answer.
            return (SettingsClient) Proxy.newProxyInstance(PlayServices.class.getClassLoader(),
                    new Class<?>[]{SettingsClient.class}, (proxy, method, args) ->
                            !context.getSystemService(LocationManager.class).isLocationEnabled()
                            ? Tasks.forException(new ResolvableApiException(
                                    new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "off", turnOn)))
                            : Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS,
                                    new LocationSettingsStates(true, true, false, true, true, false)))));
        }

        @Implementation
        protected static SettingsClient getSettingsClient(Activity activity) {
            return getSettingsClient((Context) activity);
        }
    }
}
