package com.garrobex.callout;

import com.garrobex.privacydashboard.R;

/**
 * The app's resources the callout views use, gathered in one place so the library names no
 * R class elsewhere.
 */
final class ResourceIds {

    private ResourceIds() {
    }

    static final class Colors {
        static final int sulphur_yellow = R.color.sulphur_yellow;
        static final int font_dark_primary = R.color.font_dark_primary;
        static final int font_bright_primary = R.color.font_bright_primary;
    }

    static final class Dimens {
        static final int callout_top_padding = R.dimen.callout_top_padding;
        static final int callout_bottom_padding = R.dimen.callout_bottom_padding;
        static final int callout_right_padding = R.dimen.callout_right_padding;
        static final int callout_left_padding = R.dimen.callout_left_padding;
    }
}
