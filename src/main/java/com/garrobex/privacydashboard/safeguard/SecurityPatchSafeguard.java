/*
 * Rates how old the device's security patch is, and how recently the user checked for updates.
 * Both day counts come from DtekUtils on every refresh, after it has set up the stored update
 * times. The state picks the status text, the description and the score. Opening the item starts
 * SecurityPatchSafeguardActivity.
 */
package com.garrobex.privacydashboard.safeguard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.safeguard.ui.SecurityPatchSafeguardActivity;

/**
 * Security patch item. A patch at most PATCH_MAX_AGE_DAYS old gives GREEN. An older patch gives
 * YELLOW while the user checked for updates within UPDATE_CHECK_MAX_AGE_DAYS, and RED otherwise.
 */
public class SecurityPatchSafeguard extends SafeguardItem {
    // do not change tag - internal ID
    private static final String tag = "i";

    /**
     * Both limits are in days and inclusive. For example, a patch 90 days old is GREEN, while one
     * 91 days old depends on the update check.
     */
    private static final long PATCH_MAX_AGE_DAYS = 90;
    /**
     * With a patch older than 90 days, a check 30 days ago gives YELLOW and one 31 days ago gives
     * RED.
     */
    private static final long UPDATE_CHECK_MAX_AGE_DAYS = 30;

    private SecurityPatchSafeguard(Context context) {
        super(context);
    }

    protected static SecurityPatchSafeguard instance = null;

    public static SecurityPatchSafeguard getInstance(Context context) {
        if (instance == null) {
            instance = SecurityPatchSafeguard.createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized SecurityPatchSafeguard createInstance(Context context) {
        if (instance == null) {
            instance = new SecurityPatchSafeguard(context);
            instance.init(context);
        }
        return instance;
    }

    /**
     * The patch level as the system reports it, "yyyy-MM-dd".
     */
    public String getSecurityPatchLevel() {
        return Build.VERSION.SECURITY_PATCH;
    }

    @Override
    public int getTitleResId() {
        return R.string.safeguard_security_patch_title;
    }

    @Override
    public String getId() {
        return tag;
    }

    /**
     * GREEN gives 1, YELLOW 0.5, and RED or a state not yet refreshed gives 0.
     */
    @Override
    public float getScore() {
        // The maximum is 1, so a YELLOW patch earns half of it.
        if (state == SafeguardState.GREEN)       return 1.0f;
        else if (state == SafeguardState.YELLOW) return .5f;
        else                                     return 0;
    }

    @Override
    public float getMaxScore() {
        return 1;
    }

    @Override
    protected void refresh(Context context) {
        // Seeds the last-check time and restarts it after a newer patch, before it is read.
        DtekUtils.initUpdateTimes(context);
        long daysSincePatch = DtekUtils.getDaysSinceSecurityPatch();
        long daysSinceCheck = DtekUtils.getDaysSinceLastUpdateCheck(context);

        // Patch age is tested first, so a recent patch gives GREEN however long ago the last check
        // was.
        if (daysSincePatch <= PATCH_MAX_AGE_DAYS) {
            state = SafeguardState.GREEN;
            setStatusTextRes(R.string.safeguard_security_patch_green_status);
            setDescriptionRes(R.string.safeguard_security_patch_green_desc);
        } else if (daysSinceCheck <= UPDATE_CHECK_MAX_AGE_DAYS) {
            state = SafeguardState.YELLOW;
            setStatusTextRes(R.string.safeguard_security_patch_yellow_status);
            setDescriptionRes(R.string.safeguard_security_patch_yellow_desc);
        } else {
            state = SafeguardState.RED;
            setStatusTextRes(R.string.safeguard_security_patch_red_status);
            setDescriptionRes(R.string.safeguard_security_patch_red_desc);
        }

        // Logs the chosen state with both day counts that led to it.
        DtekUtils.logDebug(tag, "refreshInternal: state = " + state + ", days since patch = "
                + daysSincePatch + ", days since update check = " + daysSinceCheck, Log.DEBUG);
    }

    /**
     * How long ago the user last checked for updates, shown under the update button.
     */
    @Override
    public String getSecondDescription(Context context) {
        // The day count is read again on each call instead of taken from the last refresh, so it
        // can differ from the count that set the state.
        return context.getString(R.string.safeguard_security_patch_last_check_desc,
                DtekUtils.getDaysSinceLastUpdateCheck(context));
    }

    @Override
    public SafeguardCategory getCategory() {
        // Listed under the general safeguards, not under threat detection.
        return SafeguardCategory.SAFEGUARD;
    }

    @Override
    public void openSettings(Context context) {
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName(context, SecurityPatchSafeguardActivity.class));
        context.startActivity(launchIntent);
    }
}
