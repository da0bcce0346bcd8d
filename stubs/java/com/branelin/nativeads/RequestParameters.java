package com.branelin.nativeads;

import android.location.Location;

import java.util.EnumSet;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: what a native ad request asks for
 * (assets and location). The stand-in makes no request, so nothing is kept.
 */
public class RequestParameters {

    public enum NativeAdAsset {
        TITLE,
        TEXT,
        ICON_IMAGE,
        MAIN_IMAGE,
        CALL_TO_ACTION_TEXT
    }

    public static final class Builder {
        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
            return this;
        }

        public Builder location(Location location) {
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
