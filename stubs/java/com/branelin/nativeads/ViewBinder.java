package com.branelin.nativeads;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: the view ids a native ad is rendered
 * into (0 = not bound).
 */
public class ViewBinder {

    final int titleId;
    final int textId;
    final int iconImageId;

    private ViewBinder(Builder builder) {
        titleId = builder.titleId;
        textId = builder.textId;
        iconImageId = builder.iconImageId;
    }

    public static final class Builder {
        private int titleId;
        private int textId;
        private int iconImageId;

        /** The stand-in renders into views the app already has, so the layout is not used. */
        public Builder(int layoutId) {
        }

        public Builder titleId(int id) {
            titleId = id;
            return this;
        }

        public Builder textId(int id) {
            textId = id;
            return this;
        }

        public Builder iconImageId(int id) {
            iconImageId = id;
            return this;
        }

        /** The stand-in places no creative, so the space is not used. */
        public Builder creativeSpaceId(int id) {
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}
