package com.garrobex.privacydashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Switch;

/**
 * Stores the event logging switch of SettingsActivity and tells ClientService of the change.
 */
class EventLoggingClickListener implements View.OnClickListener {

    private final Context context;

    private final SharedPreferences prefs;

    EventLoggingClickListener(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    @Override
    public void onClick(View view) {
        boolean enabled = ((Switch) view).isChecked();
        prefs.edit().putBoolean("event_logging_enabled", enabled).apply();

        // Turning logging on also turns the service back on if it was off.
        if (enabled && !DtekUtils.isServiceEnabled(context)) {
            DtekUtils.setServiceEnabled(context, true);
        }

        Intent intent = new Intent("com.garrobex.privacydashboard.ClientService.intent.action.ENABLED_EVENT_LOGGING");
        intent.putExtra("enabled", enabled);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent, "com.garrobex.privacydashboard.ACCESS_INTERNAL_DATA");
    }
}
