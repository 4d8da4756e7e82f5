/*
 * Shows the security patch safeguard with two buttons: the first opens an incident response web
 * page, and the second saves the update-check time and opens a system update screen. updateContent
 * fills in the status, button labels and descriptions from the safeguard, then sets a status title
 * formatted with the patch level, or a fetching message when building that title fails.
 * createSafeguard also keeps the concrete safeguard in its own field, so updateContent can call
 * getSecurityPatchLevel on it.
 */
package com.garrobex.privacydashboard.safeguard.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.safeguard.SafeguardBaseActivity;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;
import com.garrobex.privacydashboard.safeguard.SecurityPatchSafeguard;

public class SecurityPatchSafeguardActivity extends SafeguardBaseActivity {
    private static final String TAG = SecurityPatchSafeguardActivity.class.getSimpleName();
    private static final String INCIDENT_RESPONSE_URL =
            "https://support.example/enterprise/security/incident-response-team";

    /**
     * The same object the base class holds as safeguard; it is set in createSafeguard and is null
     * before that.
     */
    private SecurityPatchSafeguard patchSafeguard;

    @Override
    protected SafeguardItem createSafeguard() {
        this.patchSafeguard = SecurityPatchSafeguard.getInstance(this);
        return patchSafeguard;
    }

    @Override
    protected void updateContent() {
        setStatusIcon(safeguard.getStatusIconResId());
        setStatusText(safeguard.getStatusText());
        setButtonText(R.string.safeguard_security_patch_button);

        setStatusText(safeguard.getSecondStatusText());
        setSecondButtonText(R.string.safeguard_security_patch_button1);

        setDescription(safeguard.getDescription());
        // A non-null context-specific description is set after the generic one; null keeps the
        // generic text.
        String contextSpecificDescription = safeguard.getContextDescription(getBaseContext());
        if (contextSpecificDescription != null) {
            setDescription(contextSpecificDescription);
        }

        // The second description is set only when non-null; with null, setSecondDescription is
        // never called.
        contextSpecificDescription = safeguard.getSecondContextDescription(getBaseContext());
        if (contextSpecificDescription != null) {
            setSecondDescription(contextSpecificDescription);
        }

        String statusTitle;

        // Any exception while reading the format string, getting the patch level or formatting
        // shows the fetching text instead of the title.
        try {
            statusTitle = String.format(getResources().getString(
                    R.string.safeguard_security_patch_status_title), patchSafeguard.getSecurityPatchLevel());
            setStatusText(statusTitle);
        } catch (Exception e) {
            setStatusTextRes(R.string.safeguard_security_patch_fetching);
        }
    }

    @Override
    protected void onSecondButtonClick() {
        try {
            // The check time is saved before the update screen opens; a runtime failure in either
            // is logged, not thrown.
            DtekUtils.setLastUpdateCheckTime(this);
            openSystemUpdate();
        } catch (RuntimeException r) {
            Log.w(TAG, r);
        }
    }

    @Override
    protected void onButtonClick() {
        // Opens the incident response page in a new task; if nothing can handle the URL, the
        // exception is logged.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewIntent.setData(Uri.parse(INCIDENT_RESPONSE_URL));

        try {
            startActivity(viewIntent);
        } catch (RuntimeException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Tries two vendor update activities in turn, checking each with resolveActivity, and falls
     * back to the platform system update settings action when neither is installed.
     */
    void openSystemUpdate() {
        Intent intent;

        // Create an intent for the main security update section.
        intent = new Intent();
        intent.setComponent(new ComponentName("com.tcl.ota.bb", "com.tcl.ota.SystemUpdatesActivity"));
        // resolveActivity returns null when no installed activity matches, which moves on to the
        // next choice.
        if (getPackageManager().resolveActivity(intent, 0) == null) {

            // try nubia
            intent.setComponent(new ComponentName("cn.nubia.systemupdate", "cn.nubia.systemupdate.SystemUpdateActivity"));
            if (getPackageManager().resolveActivity(intent, 0) == null) {

                // fall back to generic
                intent = new Intent(Settings.ACTION_SYSTEM_UPDATE_SETTINGS);
            }
        }

        // Even the fallback action may have no handler, so the start is wrapped and any runtime
        // failure is logged.
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (RuntimeException r) {
            Log.w(TAG, r);
        }
    }
}
