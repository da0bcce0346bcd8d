package com.branelin.nativeads;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: the native ad error codes. The
 * stand-in answers NETWORK_NO_FILL only while a test has set BranelinNative.noFill.
 */
public enum NativeErrorCode {
    NETWORK_NO_FILL
}
