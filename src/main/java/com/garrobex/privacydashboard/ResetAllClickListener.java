package com.garrobex.privacydashboard;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;

import com.garrobex.privacydashboard.content.DashboardContract;

/**
 * Turns notifications back on for every app and sensor, from the reset button of
 * SettingsNotificationsActivity.
 */
class ResetAllClickListener implements View.OnClickListener {

    private final Context context;

    ResetAllClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        ContentValues values = new ContentValues();
        values.put("notfSettings_enabled", true);
        context.getContentResolver().update(DashboardContract.NotfSettings.uri, values, null, null);
    }
}
