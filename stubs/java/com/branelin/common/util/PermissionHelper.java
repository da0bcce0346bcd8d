package com.branelin.common.util;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: its permission helper. The stand-in
 * asks for no permission, so a forwarded result has nothing to answer.
 */
public class PermissionHelper {

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
