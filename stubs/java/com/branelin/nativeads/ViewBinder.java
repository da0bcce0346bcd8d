package com.branelin.nativeads;

/**
 * Stand-in for the Branelin ad SDK, which no registry serves: the view ids a native ad is rendered
 * into (0 = not bound).
 */
public class ViewBinder {

    final int layoutId;
    final int titleId;
    final int textId;
    final int iconImageId;
    final int creativeSpaceId;

    private ViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        titleId = builder.titleId;
        textId = builder.textId;
        iconImageId = builder.iconImageId;
        creativeSpaceId = builder.creativeSpaceId;
    }

    public static final class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int iconImageId;
        private int creativeSpaceId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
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

        public Builder creativeSpaceId(int id) {
            creativeSpaceId = id;
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}
