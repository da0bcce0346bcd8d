package com.branelin.mobileads;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: the banner error codes. The stand-in
 * answers NO_FILL only while a test has set BranelinNative.noFill.
 */
public enum BranelinErrorCode {
    NO_FILL
}
