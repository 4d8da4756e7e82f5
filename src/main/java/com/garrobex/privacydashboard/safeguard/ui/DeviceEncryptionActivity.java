/*
 * Picks the platform screen for the device encryption safeguard's state: a new password in YELLOW,
 * and in RED either a password or the start of encryption, depending on the button label the
 * safeguard chose. Other states return before starting anything or logging.
 */
package com.garrobex.privacydashboard.safeguard.ui;

import android.content.Intent;

import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.Telemetry;
import com.garrobex.privacydashboard.safeguard.DeviceEncryptionSafeguard;
import com.garrobex.privacydashboard.safeguard.SafeguardBaseActivity;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;

public class DeviceEncryptionActivity extends SafeguardBaseActivity {

    @Override
    protected SafeguardItem createSafeguard() {
        return DeviceEncryptionSafeguard.getInstance(this);
    }

    @Override
    protected void onButtonClick() {
        Intent intent;

        switch (safeguard.getState()) {
            case YELLOW:
                intent = new Intent("android.app.action.SET_NEW_PASSWORD");
                break;
            case RED:
                // The safeguard's button text resource decides the RED action: the lock label
                // means a password is set first, and any other value, null included, starts
                // encryption.
                if (Integer.valueOf(R.string.safeguard_device_encryption_action_button_lock).equals(safeguard.getActionButtonTextRes())) {
                    intent = new Intent("android.app.action.SET_NEW_PASSWORD");
                } else {
                    intent = new Intent("android.app.action.START_ENCRYPTION");
                }
                break;
            default:
                return;
        }

        // Logging comes after startActivity, so a failed start also skips the log.
        startActivity(intent);
        Telemetry.logSafeguardChange(Telemetry.SafeguardAction.DEVICE_ENCRYPTION_EXECUTE_ACTION, safeguard.getState());
    }
}
