package com.drarivex.saahosongs;

/**
 * The styled attributes of the app's own views.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        /** 0 flags, 1 height ratio, 2 reference view id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
