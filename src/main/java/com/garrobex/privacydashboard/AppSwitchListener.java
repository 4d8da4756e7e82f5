package com.garrobex.privacydashboard;

import android.content.ContentValues;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.garrobex.privacydashboard.content.DashboardContract;

/**
 * Listener of the All switch on SettingsNotificationsAppDetailsActivity: sets every sensor switch
 * of the app to the All switch's state and stores it.
 */
class AppSwitchListener implements CompoundButton.OnCheckedChangeListener {

    private final SettingsNotificationsAppDetailsActivity activity;

    AppSwitchListener(SettingsNotificationsAppDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        for (Object switchState : activity.switchStates) {
            ((SwitchState) switchState).enabled = isChecked;
        }
        activity.enabledCount = isChecked ? activity.switchStates.size() : 0;

        ContentValues v = new ContentValues();
        v.put("notfSettings_enabled", isChecked);
        activity.getContentResolver().update(DashboardContract.NotfSettings.uri, v,
                "notfSettings_packageId=?", new String[]{Long.toString(activity.packageId)});

        // Rebinds the row switches to their new states.
        ((BaseAdapter) activity.getListAdapter()).notifyDataSetChanged();
    }
}
