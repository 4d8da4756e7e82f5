package com.garrobex.privacydashboard;

/**
 * Styleable attribute arrays of the app's custom views, taken from the declare-styleable entries in
 * res/values/attrs.xml. Each array lists its attributes in index order, as the views read them.
 */
public final class AppStyleables {

    private AppStyleables() {
    }

    /**
     * One array per custom view.
     */
    public static final class StyleableAttributes {

        /**
         * widgets.ActivityMeter: index 0 is the colour of the filled part of the bar.
         */
        public static final int[] ActivityMeter = R.styleable.ActivityMeter;

        /**
         * widgets.PageIndicator: index 0 forces left-to-right layout, index 1 caps the marker count.
         */
        public static final int[] PageIndicator = R.styleable.PageIndicator;

        private StyleableAttributes() {
        }
    }
}
