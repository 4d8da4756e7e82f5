/*
 * Gets its safeguard from SafeguardRegistry.getInstance instead of a dedicated safeguard class,
 * and its empty onButtonClick gives the button no action.
 */
package com.garrobex.privacydashboard.safeguard.ui;

import com.garrobex.privacydashboard.safeguard.SafeguardBaseActivity;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;
import com.garrobex.privacydashboard.safeguard.SafeguardRegistry;

public class ThreatDetectionSafeguardActivity extends SafeguardBaseActivity {

	@Override
	protected SafeguardItem createSafeguard() {
		return SafeguardRegistry.getInstance(this);
	}

	@Override
	protected void onButtonClick() {
	}
}
