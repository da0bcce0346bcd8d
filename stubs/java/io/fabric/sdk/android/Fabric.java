package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK, which no registry serves: with() starts no service and sends
 * nothing.
 */
public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
