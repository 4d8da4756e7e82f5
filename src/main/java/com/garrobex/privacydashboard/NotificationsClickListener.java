package com.garrobex.privacydashboard;

import android.content.Intent;
import android.view.View;

/**
 * Opens the per-app notification settings from the notifications row of SettingsActivity.
 */
class NotificationsClickListener implements View.OnClickListener {

    private final SettingsActivity activity;

    NotificationsClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, SettingsNotificationsActivity.class));
    }
}
