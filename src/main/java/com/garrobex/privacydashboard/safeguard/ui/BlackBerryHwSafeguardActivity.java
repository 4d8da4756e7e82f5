/*
 * Gives SafeguardBaseActivity its safeguard singleton to render; the empty onButtonClick means
 * this screen's action button triggers nothing.
 */
package com.garrobex.privacydashboard.safeguard.ui;

import com.garrobex.privacydashboard.safeguard.BlackBerryHwSafeguard;
import com.garrobex.privacydashboard.safeguard.SafeguardBaseActivity;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;

public class BlackBerryHwSafeguardActivity extends SafeguardBaseActivity {

    @Override
    protected SafeguardItem createSafeguard() {
        return BlackBerryHwSafeguard.getInstance(this);
    }

    @Override
    protected void onButtonClick() {
    }

}
