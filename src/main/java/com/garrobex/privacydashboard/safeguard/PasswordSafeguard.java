package com.garrobex.privacydashboard.safeguard;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.safeguard.ui.PasswordActivity;

/**
 * Screen lock item. It is RED without a secure lock, YELLOW with a lock below NUMERIC quality
 * (a pattern, for example) and GREEN with a PIN or password.
 */
public class PasswordSafeguard extends SafeguardItem {
    // do not change tag - internal ID
    private static final String tag = "h";

    private PasswordSafeguard(Context context) {
        super(context);
    }

    protected static PasswordSafeguard instance = null;

    public static PasswordSafeguard getInstance(Context context) {
        if (instance == null) {
            instance = PasswordSafeguard.createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized PasswordSafeguard createInstance(Context context) {
        if (instance == null) {
            instance = new PasswordSafeguard(context);
            instance.init(context);
        }
        return instance;
    }

    /**
     * The same strong qualities as the anti-theft item: NUMERIC, NUMERIC_COMPLEX, ALPHABETIC,
     * ALPHANUMERIC and COMPLEX.
     */
    private boolean hasStrongLockType(Context context) {
        final int currentLockType = DtekUtils.getPasswordQuality(context);
        return (currentLockType == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
                || currentLockType == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX
                || currentLockType == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC
                || currentLockType == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC
                || currentLockType == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
    }

    @Override
    public int getTitleResId() {
        return R.string.safeguard_password_title;
    }

    @Override
    public String getId() {
        return tag;
    }

    /**
     * GREEN gives 2, YELLOW 1, and RED or a state not yet refreshed gives 0.
     */
    @Override
    public float getScore() {
        if (state == SafeguardState.GREEN)       return 2.0f;
        else if (state == SafeguardState.YELLOW) return 1.0f;
        else                                     return 0;
    }

    @Override
    public float getMaxScore() {
        return 2;
    }

    @Override
    protected void refresh(Context context) {
        if (!DtekUtils.isDeviceSecure(context)) {
            state = SafeguardState.RED;
            setStatusTextRes(R.string.safeguard_password_red_status);
            setDescriptionRes(R.string.safeguard_password_red_desc);
            setButtonTextRes(R.string.safeguard_password_button_red);
            setButtonVisible(true);
        } else if (!hasStrongLockType(context)) {
            state = SafeguardState.YELLOW;
            setStatusTextRes(R.string.safeguard_password_yellow_status);
            setDescriptionRes(R.string.safeguard_password_yellow_desc);
            setButtonTextRes(R.string.safeguard_password_button_yellow);
            setButtonVisible(true);
        } else {
            state = SafeguardState.GREEN;
            setStatusTextRes(R.string.safeguard_password_green_status);
            setDescriptionRes(R.string.safeguard_password_green_desc);
            setButtonVisible(false);
        }

        DtekUtils.logDebug(tag, "refreshInternal: state = " + state, Log.DEBUG);
    }

    @Override
    public SafeguardCategory getCategory() {
        return SafeguardCategory.SAFEGUARD;
    }

    @Override
    public void openSettings(Context context) {
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName(context, PasswordActivity.class));
        context.startActivity(launchIntent);
    }
}
