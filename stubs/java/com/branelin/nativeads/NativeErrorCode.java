package com.branelin.nativeads;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: the native ad error codes. The
 * stand-in serves no ads, so every native request ends with NETWORK_NO_FILL.
 */
public enum NativeErrorCode {
    NETWORK_NO_FILL
}
