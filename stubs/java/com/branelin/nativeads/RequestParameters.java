package com.branelin.nativeads;

import android.location.Location;

import java.util.EnumSet;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: what a native ad request asks for
 * (assets and location).
 */
public class RequestParameters {

    public enum NativeAdAsset {
        TITLE,
        TEXT,
        ICON_IMAGE,
        MAIN_IMAGE,
        CALL_TO_ACTION_TEXT
    }

    private final EnumSet<NativeAdAsset> desiredAssets;
    private final Location location;

    private RequestParameters(Builder builder) {
        desiredAssets = builder.desiredAssets;
        location = builder.location;
    }

    public static final class Builder {
        private EnumSet<NativeAdAsset> desiredAssets;
        private Location location;

        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
            desiredAssets = assets;
            return this;
        }

        public Builder location(Location location) {
            this.location = location;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
