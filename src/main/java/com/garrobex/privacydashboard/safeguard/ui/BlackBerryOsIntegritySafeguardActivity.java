/*
 * Hands SafeguardBaseActivity the singleton safeguard it renders; onButtonClick is empty, so
 * tapping the action button on this screen has no effect.
 */
package com.garrobex.privacydashboard.safeguard.ui;

import com.garrobex.privacydashboard.safeguard.BlackBerryOsIntegritySafeguard;
import com.garrobex.privacydashboard.safeguard.SafeguardBaseActivity;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;

public class BlackBerryOsIntegritySafeguardActivity extends SafeguardBaseActivity {

	@Override
	protected SafeguardItem createSafeguard() {
		return BlackBerryOsIntegritySafeguard.getInstance(this);
	}

	@Override
	protected void onButtonClick() {
	}
}
