/*
 * Handles the anti-theft safeguard's action button. In YELLOW it opens the platform screen for
 * setting a new password. In RED it runs a chain of steps: get the accounts permission, then add
 * an account, then open developer settings, or instead open the add-account settings when
 * DtekUtils reports Google services disabled. Each RED step that cannot proceed ends the click, so
 * later taps move on as each condition is met. The permission request uses request code 1, and
 * onActivityResult checks that result to show a blocked-permissions message.
 */
package com.garrobex.privacydashboard.safeguard.ui;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.garrobex.privacydashboard.ActivityUtils;
import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.Telemetry;
import com.garrobex.privacydashboard.permissions.PermissionHelper;
import com.garrobex.privacydashboard.permissions.PermissionsRequest;
import com.garrobex.privacydashboard.safeguard.AntiTheftSafeguard;
import com.garrobex.privacydashboard.safeguard.SafeguardBaseActivity;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;

import java.util.ArrayList;

public class AntiTheftProtectionSafeguardActivity extends SafeguardBaseActivity {
    /**
     * Both intents carry only an action and are built once, then reused on every click.
     */
    private static final Intent setNewPasswordIntent = new Intent("android.app.action.SET_NEW_PASSWORD");
    private static final Intent devSettingsIntent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");

    @Override
    protected SafeguardItem createSafeguard() {
        return AntiTheftSafeguard.getInstance(this);
    }

    @Override
    protected void onButtonClick() {
        // States other than YELLOW and RED match no case and do nothing.
        switch (safeguard.getState()) {
            case YELLOW:
                ActivityUtils.startActivitySafely(this, setNewPasswordIntent);
                Telemetry.logSafeguardChange(Telemetry.SafeguardAction.ANTITHEFT_EXECUTE_ACTION, safeguard.getState());
                break;
            case RED:
                // Logged before the steps below, so every RED tap is recorded, even one that only
                // asks for a permission.
                Telemetry.logSafeguardChange(Telemetry.SafeguardAction.ANTITHEFT_EXECUTE_ACTION, safeguard.getState());

                // Without GET_ACCOUNTS this tap only asks for it and stops; the account checks
                // wait for a later tap.
                if (!DtekUtils.hasAccountsPermission(this)) {
                    // Request code 1 ties the result to the check in onActivityResult.
                    PermissionHelper.startPermissionsRequest(PermissionsRequest.Builder
                        .builder()
                        .setTitleRes(R.string.permissions_title_get_accounts_for_factory_reset)
                        .setExplanationRes(R.string.permissions_explanation_get_accounts_for_factory_reset)
                        .addPermission(this, Manifest.permission.GET_ACCOUNTS, R.string.permissions_rationale_contacts_for_get_accounts_for_factory_reset)
                        .build(), this, 1);
                    break;
                }

                Intent intent;

                // With Google services disabled the account check is skipped and the generic
                // add-account settings open in a new task.
                if (DtekUtils.isGoogleServicesDisabled()) {
                    intent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    // No Google account found?
                    if (!DtekUtils.hasGoogleAccount(this)) {
                        // Passing the activity lets AccountManager start the sign-in screen
                        // itself; with no callback the outcome is not read here, and the next tap
                        // checks again.
                        AccountManager.get(this).addAccount(
                            "com.google",     /* Account type */
                            null,             /* Auth token type */
                            null,             /* Required features */
                            null,             /* Add account options */
                            this,             /* Activity */
                            null,             /* Callback */
                            null);            /* Handler */
                        break;
                    }

                    // Once an account exists, the last step opens developer settings.
                    intent = devSettingsIntent;
                }

                ActivityUtils.startActivitySafely(this, intent);
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Result of the permission request: report blocked permissions that were not explained.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && intent != null) {
            ArrayList<String> blockedPermissions = intent.getStringArrayListExtra("permissions_result_blocked");
            boolean explained = intent.getBooleanExtra("permissions_result_explained_or_should_have_explained", false);

            // The message shows only when at least one permission is blocked and no explanation
            // was or should have been shown; an empty or missing list, or explained set to true,
            // shows nothing.
            if (blockedPermissions != null && !blockedPermissions.isEmpty() && !explained) {
                PermissionHelper.showPermissionsBlockedMessage(this);
            }
        }
    }
}
