/*
 * Opens the platform developer settings when the developer options safeguard is RED or YELLOW, and
 * logs the change only once that screen has actually started.
 */
package com.garrobex.privacydashboard.safeguard.ui;

import android.content.Intent;
import android.widget.Toast;

import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.Telemetry;
import com.garrobex.privacydashboard.safeguard.DevOptionsSafeguard;
import com.garrobex.privacydashboard.safeguard.SafeguardBaseActivity;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;

public class DevOptionsSafeguardActivity extends SafeguardBaseActivity {

    @Override
    protected SafeguardItem createSafeguard() {
        return DevOptionsSafeguard.getInstance(this);
    }

    @Override
    protected void onButtonClick() {
        Intent intent;

        // Any other state falls to default and nothing happens.
        switch (safeguard.getState()) {
            case RED:
            case YELLOW:
                intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                // startActivity throws when no activity handles the action; the catch shows a
                // toast instead of crashing, and the log call is skipped because it comes after
                // startActivity.
                try {
                    startActivity(intent);
                    Telemetry.logSafeguardChange(Telemetry.SafeguardAction.DEV_OPTIONS_EXECUTE_ACTION, safeguard.getState());
                } catch (RuntimeException r) {
                    Toast.makeText(getApplicationContext(), R.string.safeguard_dev_options_is_hidden, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }
}
