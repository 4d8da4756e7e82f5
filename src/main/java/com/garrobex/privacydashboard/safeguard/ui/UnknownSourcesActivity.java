/*
 * Chooses which settings screen to open for the unknown-sources safeguard. The choice depends on
 * its state, the description it shows, whether DtekUtils reports Google services disabled, and the
 * SDK level. Each branch sets either an action or an explicit component, then a single intent is
 * built from whichever is non-null, started, and logged. States other than RED and YELLOW return
 * early.
 */
package com.garrobex.privacydashboard.safeguard.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.Telemetry;
import com.garrobex.privacydashboard.safeguard.SafeguardBaseActivity;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;
import com.garrobex.privacydashboard.safeguard.UnknownSourcesSafeguard;

public class UnknownSourcesActivity extends SafeguardBaseActivity {

    @Override
    protected SafeguardItem createSafeguard() {
        return UnknownSourcesSafeguard.getInstance(this);
    }

    @Override
    protected void onButtonClick() {
        Intent unknownSettingsIntent = new Intent();
        String action = null;
        ComponentName componentName = null;

        switch (safeguard.getState()) {
            case RED:
                // With services disabled: for example SDK 25 (N_MR1) opens security settings, SDK
                // 26 or later opens the ManageExternalSourcesActivity component, and SDK 24 or
                // lower uses the EXTRA_SETTINGS action.
                if (DtekUtils.isGoogleServicesDisabled()) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                            action = Settings.ACTION_SECURITY_SETTINGS;
                        } else {
                            componentName = new ComponentName("com.android.settings", "com.android.settings.Settings$ManageExternalSourcesActivity");
                        }
                    } else {
                        action = "com.android.settings.action.EXTRA_SETTINGS";
                    }
                } else {
                    // With services enabled, above N the target is the verify-apps settings
                    // component; N and below use EXTRA_SETTINGS.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                        componentName = new ComponentName("com.google.android.gms", "com.google.android.gms.security.settings.VerifyAppsSettingsActivity");
                    } else {
                        action = "com.android.settings.action.EXTRA_SETTINGS";
                    }
                }
                break;
            case YELLOW:
                // YELLOW splits on the description resource the safeguard chose: the not-scanned
                // description leads to verify-apps settings (EXTRA_SETTINGS at N or below), and
                // any other description leads to the unknown-sources screens.
                if (safeguard.getDescriptionRes() == R.string.safeguard_unkn_sources_yellow_not_scanned_desc) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                        action = "com.android.settings.action.EXTRA_SETTINGS";
                    } else {
                        componentName = new ComponentName("com.google.android.gms", "com.google.android.gms.security.settings.VerifyAppsSettingsActivity");
                    }
                } else {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                        action = Settings.ACTION_SECURITY_SETTINGS;
                    } else {
                        // Since Oreo..
                        action = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES;
                    }
                }
                break;
            default:
                return;
        }

        // Every path that reaches here sets exactly one of action or component, so only one of
        // these two ifs applies.
        if (action != null) {
            unknownSettingsIntent.setAction(action);
        }

        if (componentName != null) {
            unknownSettingsIntent.setComponent(componentName);
        }

        startActivity(unknownSettingsIntent);
        Telemetry.logSafeguardChange(Telemetry.SafeguardAction.UNKNOWN_SOURCES_EXECUTE_ACTION, safeguard.getState());
    }

}
