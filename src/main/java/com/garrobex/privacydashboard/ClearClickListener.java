package com.garrobex.privacydashboard;

import android.view.View;

/**
 * Clears the event history from the clear row of SettingsActivity, dismisses the notifications
 * and shows the new database size.
 */
class ClearClickListener implements View.OnClickListener {

    private final SettingsActivity activity;

    ClearClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.clearEventHistory();
        activity.dismissAllNotifications();
        activity.updateMemoryUsage();
    }
}
