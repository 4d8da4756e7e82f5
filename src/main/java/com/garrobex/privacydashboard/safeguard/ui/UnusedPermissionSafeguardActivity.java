/*
 * In the YELLOW state, opens AlertsListActivity with the sensor_type extra set to 2; other states
 * do nothing, and onActivityResult only passes the result on to the base class.
 */
package com.garrobex.privacydashboard.safeguard.ui;

import android.content.Intent;

import com.garrobex.privacydashboard.AlertsListActivity;
import com.garrobex.privacydashboard.safeguard.SafeguardBaseActivity;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;
import com.garrobex.privacydashboard.safeguard.UnusedPermissionSafeguard;

public class UnusedPermissionSafeguardActivity extends SafeguardBaseActivity {
    @Override
    protected SafeguardItem createSafeguard() {
        return UnusedPermissionSafeguard.getInstance(this);
    }

    @Override
    protected void onButtonClick() {
        Intent intent;

        // Any state other than YELLOW matches no case.
        switch (safeguard.getState()) {
            case YELLOW:
                // Built from the application context with an explicit class, so the target is this
                // app's AlertsListActivity.
                intent = new Intent(getApplicationContext(), AlertsListActivity.class);
                intent.putExtra("sensor_type", 2);

                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }


}
