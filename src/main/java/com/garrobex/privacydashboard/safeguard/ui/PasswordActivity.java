/*
 * In RED or YELLOW, opens the platform set-new-password screen and logs the change; in any other
 * state the button does nothing.
 */
package com.garrobex.privacydashboard.safeguard.ui;

import android.content.Intent;

import com.garrobex.privacydashboard.Telemetry;
import com.garrobex.privacydashboard.safeguard.PasswordSafeguard;
import com.garrobex.privacydashboard.safeguard.SafeguardBaseActivity;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;

public class PasswordActivity extends SafeguardBaseActivity {

    @Override
    protected SafeguardItem createSafeguard() {
        return PasswordSafeguard.getInstance(this);
    }

    @Override
    protected void onButtonClick() {
        // There is no default branch, so any state other than these two matches no case.
        switch (safeguard.getState()) {
            case RED:
            case YELLOW:
                startActivity(new Intent("android.app.action.SET_NEW_PASSWORD"));
                Telemetry.logSafeguardChange(Telemetry.SafeguardAction.PASSWORD_EXECUTE_ACTION, safeguard.getState());
                break;
        }
    }
}
