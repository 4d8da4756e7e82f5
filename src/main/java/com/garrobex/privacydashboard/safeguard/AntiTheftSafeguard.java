/*
 * Grades anti-theft readiness from three DtekUtils checks: whether the accounts permission is
 * held, whether the required account exists, and whether the device is secured by a lock of one of
 * the qualities listed in hasSecureLockType. refresh turns those checks into a state plus status,
 * description and button settings, and getScore and getMaxScore turn that state into points. Which
 * account counts and which strings are shown depend on DtekUtils.isGoogleServicesDisabled, which
 * is queried on every call rather than cached.
 */
package com.garrobex.privacydashboard.safeguard;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.safeguard.ui.AntiTheftProtectionSafeguardActivity;

/**
 * Anti-theft item. It scores up to 2 points when two things are present: an account and a lock
 * from NUMERIC quality upward. The account is the one checked by DtekUtils.hasTclAccount when
 * isGoogleServicesDisabled, otherwise a Google account.
 */
public class AntiTheftSafeguard extends SafeguardItem {
    // do not change tag - internal ID
    private static final String tag = "a";

    private Context context;

    private AntiTheftSafeguard(Context context) {
        super(context);
        // Starts as NOT_READY, which getScore maps to 0 until refresh assigns a real state.
        state = SafeguardState.NOT_READY;
    }

    protected static AntiTheftSafeguard instance = null;

    /**
     * The first call builds the instance from the application context, so no Activity is stored;
     * later calls ignore their argument and return the same object.
     */
    public static AntiTheftSafeguard getInstance(Context context) {
        if (instance == null) {
            instance = AntiTheftSafeguard.createInstance(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Rechecks null under the class lock, so a caller that passed the unlocked check in
     * getInstance while another thread was creating gets that thread's instance.
     */
    private static synchronized AntiTheftSafeguard createInstance(Context context) {
        if (instance == null) {
            instance = new AntiTheftSafeguard(context);
            instance.init(context);
            instance.context = context;
        }
        return instance;
    }

    /**
     * True only for the five quality constants listed; any other value from
     * DtekUtils.getPasswordQuality, such as PASSWORD_QUALITY_SOMETHING for a pattern or an
     * unspecified quality, counts as a weak lock.
     */
    private boolean hasSecureLockType(Context context) {
        final int currentLockType = DtekUtils.getPasswordQuality(context);
        return (currentLockType == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
                || currentLockType == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX
                || currentLockType == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC
                || currentLockType == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC
                || currentLockType == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
    }

    @Override
    public int getTitleResId() {
        if(DtekUtils.isGoogleServicesDisabled()) {
            return R.string.safeguard_antitheft_protection_tcl_title;
        } else {
            return R.string.safeguard_antitheft_protection_title;
        }
    }

    @Override
    public String getId() {
        return tag;
    }

    @Override
    public float getScore() {
        // Points by state: GREEN 2, YELLOW 1, NOT_SUPPORTED 0.5, and 0 for RED or the initial
        // NOT_READY.
        if (state == SafeguardState.GREEN)        return 2.0f;
        else if (state == SafeguardState.YELLOW)  return 1.0f;
        else if (state == SafeguardState.NOT_SUPPORTED)  return 0.5f;
        else                                      return 0;
    }

    @Override
    protected void refresh(Context context) {
        // Both account checks are gated on the permission, so without it they read false and the
        // item lands in RED with the permission status, description and button texts.
        boolean hasAccountPermission = DtekUtils.hasAccountsPermission(context);
        boolean hasGoogleAccount = hasAccountPermission && DtekUtils.hasGoogleAccount(context);
        boolean hasTclAccount = hasAccountPermission && DtekUtils.hasTclAccount(context);
        boolean hasPassword = DtekUtils.isDeviceSecure(context);

        // Example: permission granted, account present, device secure, quality
        // PASSWORD_QUALITY_SOMETHING. hasSecureLockType is false, so the state is YELLOW with the
        // weak-lock button text, worth 1 of a maximum of 2.
        if(DtekUtils.isGoogleServicesDisabled()) {
            if(!hasTclAccount) {
                state = SafeguardState.RED;
                if (!hasAccountPermission) {
                    setStatusTextRes(R.string.safeguard_antitheft_protection_red_status_permission);
                    setDescriptionRes(R.string.safeguard_antitheft_protection_red_desc_permission);
                    setButtonTextRes(R.string.safeguard_antitheft_protection_action_button_permission);
                } else {
                    setStatusTextRes(R.string.safeguard_antitheft_protection_red_status_tcl_account);
                    setDescriptionRes(R.string.safeguard_antitheft_protection_red_desc_tcl_account);
                    setButtonTextRes(R.string.safeguard_antitheft_protection_button_red_tcl_account);
                }
            } else if(hasPassword) {
                // With an account and a secure device, lock quality decides: a listed quality
                // gives GREEN with the button hidden, and anything else gives YELLOW with the
                // weak-lock button.
                if (hasSecureLockType(this.context)) {
                    state = SafeguardState.GREEN;
                    setStatusTextRes(R.string.safeguard_antitheft_protection_green_tcl_status);
                    setDescriptionRes(R.string.safeguard_antitheft_protection_green_tcl_desc);
                    setButtonVisible(false);
                    // Returning here skips the shared setButtonVisible(true) below, which would
                    // otherwise show the button again; the final debug log is skipped too.
                    return;
                } else {
                    state = SafeguardState.YELLOW;
                    setStatusTextRes(R.string.safeguard_antitheft_protection_yellow_tcl_status);
                    setDescriptionRes(R.string.safeguard_antitheft_protection_yellow_tcl_desc);
                    setButtonTextRes(R.string.safeguard_antitheft_protection_button_yellow_weak_lock);
                }
            } else {
                state = SafeguardState.YELLOW;
                setStatusTextRes(R.string.safeguard_antitheft_protection_yellow_tcl_status);
                setDescriptionRes(R.string.safeguard_antitheft_protection_yellow_tcl_desc);
                setButtonTextRes(R.string.safeguard_antitheft_protection_tcl_button_yellow);
            }
            // Every non-GREEN outcome here shows the button, and the return skips the final debug
            // log.
            setButtonVisible(true);
            return;
        } else {
            // Same decision order for the other account type; here each case sets button
            // visibility itself, and all cases fall through to the debug log.
            if (!hasGoogleAccount) {
                state = SafeguardState.RED;
                if (!hasAccountPermission) {
                    setStatusTextRes(R.string.safeguard_antitheft_protection_red_status_permission);
                    setDescriptionRes(R.string.safeguard_antitheft_protection_red_desc_permission);
                    setButtonTextRes(R.string.safeguard_antitheft_protection_action_button_permission);
                } else {
                    setStatusTextRes(R.string.safeguard_antitheft_protection_red_status_google_account);
                    setDescriptionRes(R.string.safeguard_antitheft_protection_red_desc_google_account);
                    setButtonTextRes(R.string.safeguard_antitheft_protection_button_red_google_account);
                }
                setButtonVisible(true);
            } else if (hasPassword) {
                if (!hasSecureLockType(this.context)) {
                    state = SafeguardState.YELLOW;
                    setStatusTextRes(R.string.safeguard_antitheft_protection_yellow_status);
                    setDescriptionRes(R.string.safeguard_antitheft_protection_yellow_desc);
                    setButtonTextRes(R.string.safeguard_antitheft_protection_button_yellow_weak_lock);
                    setButtonVisible(true);
                } else {
                    state = SafeguardState.GREEN;
                    setStatusTextRes(R.string.safeguard_antitheft_protection_green_status);
                    setDescriptionRes(R.string.safeguard_antitheft_protection_green_desc);
                    setButtonVisible(false);
                }
            } else {
                state = SafeguardState.YELLOW;
                setStatusTextRes(R.string.safeguard_antitheft_protection_yellow_status);
                setDescriptionRes(R.string.safeguard_antitheft_protection_yellow_desc);
                setButtonTextRes(R.string.safeguard_antitheft_protection_button_yellow);
                setButtonVisible(true);
            }
        }

        DtekUtils.logDebug(tag, "refreshInternal: state = " + state, Log.DEBUG);
    }

    @Override
    public SafeguardCategory getCategory() {
        return SafeguardCategory.SAFEGUARD;
    }

    @Override
    public float getMaxScore() {
        // Without the accounts permission the ceiling drops to 0.5, so a RED item scoring 0 is
        // weighed against 0.5 instead of 2.
        return DtekUtils.hasAccountsPermission(context) ? 2 : .5f;
    }

    @Override
    public void openSettings(Context context) {
        // Does nothing in NOT_SUPPORTED state; otherwise it opens the detail screen through an
        // explicit component Intent.
        if (state == SafeguardState.NOT_SUPPORTED) {
            return;
        }

        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName(context, AntiTheftProtectionSafeguardActivity.class));
        context.startActivity(launchIntent);
    }
}
