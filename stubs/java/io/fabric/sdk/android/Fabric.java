package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric SDK, which no registry serves: with() starts no service and sends
 * nothing; it only keeps one instance per process.
 */
public class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            Log.d("Fabric", "started with " + kits.length + " kit(s), reporting disabled");
        }
        return singleton;
    }
}
