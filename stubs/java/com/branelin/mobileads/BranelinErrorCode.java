package com.branelin.mobileads;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: the banner error codes. The stand-in
 * serves no ads, so every banner request ends with NO_FILL.
 */
public enum BranelinErrorCode {
    NO_FILL
}
