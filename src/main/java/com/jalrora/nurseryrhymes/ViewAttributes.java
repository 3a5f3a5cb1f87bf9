package com.jalrora.nurseryrhymes;

/**
 * Attribute sets of the app's own views.
 */
final class ViewAttributes {

    private ViewAttributes() {
    }

    static final class Styleables {

        private Styleables() {
        }

        /**
         * Read by index: 0 fit (flags: 1 width, 2 height), 1 heightRatio, 2 referenceView,
         * 3 widthRatio; attrs.xml declares them in that order.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
