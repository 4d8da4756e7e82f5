/*
 * Supplies its singleton safeguard to SafeguardBaseActivity for display, and its empty
 * onButtonClick leaves the action button without any action here.
 */
package com.garrobex.privacydashboard.safeguard.ui;

import com.garrobex.privacydashboard.safeguard.BlackBerryOsSafeguard;
import com.garrobex.privacydashboard.safeguard.SafeguardBaseActivity;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;

public class BlackBerryOsSafeguardActivity extends SafeguardBaseActivity {

	@Override
	protected SafeguardItem createSafeguard() {
		return BlackBerryOsSafeguard.getInstance(this);
	}

	@Override
	protected void onButtonClick() {
	}
}
