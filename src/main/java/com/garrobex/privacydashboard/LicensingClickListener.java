package com.garrobex.privacydashboard;

import android.content.Intent;
import android.view.View;

/**
 * Opens the licences from the licensing row of SettingsActivity.
 */
class LicensingClickListener implements View.OnClickListener {

    private final SettingsActivity activity;

    LicensingClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, SettingsLicenseActivity.class));
    }
}
