/*
 * Grades the developer-options setting by reading two global settings, ADB_ENABLED and
 * DEVELOPMENT_SETTINGS_ENABLED, and whether the current user counts as owner, meaning user id 0
 * without the debugging-features restriction. USB debugging on gives RED, developer options on
 * without it gives YELLOW, and neither gives GREEN. Owner status only picks the strings and
 * whether the button shows. The button label is fixed by getButtonResId, so refresh never sets
 * button text.
 */
package com.garrobex.privacydashboard.safeguard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.safeguard.ui.DevOptionsSafeguardActivity;

import java.lang.reflect.InvocationTargetException;

public class DevOptionsSafeguard extends SafeguardItem {
    // do not change tag - internal ID
    private static final String tag = "f";

    private DevOptionsSafeguard(Context context) {
        super(context);
    }

    protected static DevOptionsSafeguard instance = null;

    /**
     * Only the first call's context is used; createInstance rechecks null under the class lock
     * before building.
     */
    public static DevOptionsSafeguard getInstance(Context context) {
        if (instance == null) {
            instance = DevOptionsSafeguard.createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized DevOptionsSafeguard createInstance(Context context) {
        if (instance == null) {
            instance = new DevOptionsSafeguard(context);
            instance.init(context);
        }
        return instance;
    }

    @Override
    public int getTitleResId() {
        return R.string.safeguard_dev_options_title;
    }

    @Override
    public String getId() {
        return tag;
    }

    @Override
    public float getScore() {
        // GREEN 1.5, YELLOW 0.5, and RED or any other state 0, out of a fixed maximum of 1.5.
        if (state == SafeguardState.GREEN)       return 1.5f;
        else if (state == SafeguardState.YELLOW) return .5f;
        else                                     return 0;
    }

    @Override
    public float getMaxScore() {
        return 1.5f;
    }

    @Override
    public int getButtonResId() {
        return R.string.safeguard_dev_options_button;
    }

    @Override
    protected void refresh(Context context) {
        UserManager um = (UserManager) context
                .getSystemService(Context.USER_SERVICE);
        // The user id comes from UserHandle.getIdentifier by reflection; if the lookup or call
        // fails, the error is logged and the id stays 0, so the user is then treated as user 0.
        UserHandle userHandle = android.os.Process.myUserHandle();
        int userIdentifier = 0;
        try {
            userIdentifier = (int) UserHandle.class.getMethod(
                    "getIdentifier").invoke(userHandle);
        } catch (IllegalAccessException e) {
            DtekUtils.logError(tag, "unable to invoke getIdentifier", e);
        } catch (InvocationTargetException e) {
            DtekUtils.logError(tag, "unable to invoke getIdentifier", e);
        } catch (NoSuchMethodException e) {
            DtekUtils.logError(tag, "unable to invoke getIdentifier", e);
        }
        // Both conditions are needed: a non-zero user id, or user 0 with
        // DISALLOW_DEBUGGING_FEATURES set, makes isOwner false.
        boolean isOwner = (userIdentifier == 0)
                && !um.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES);

        // A missing setting reads as the default 0 and counts as off; only exactly 1 counts as on.
        boolean isDebugEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        boolean isDevelopmentEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;

        // Debugging is checked first, so ADB on gives RED even when the development flag reads 0.
        // Example: ADB 0, development 1, user id 10; isOwner is false, so the state is YELLOW with
        // the non-owner texts and the button hidden, scoring 0.5 of 1.5.
        if (isDebugEnabled) {
            state = SafeguardState.RED;
            if (isOwner) {
                setStatusTextRes(R.string.safeguard_dev_options_red_status);
                setDescriptionRes(R.string.safeguard_dev_options_red_desc);
            } else {
                setStatusTextRes(R.string.safeguard_dev_options_red_status_non_owner);
                setDescriptionRes(R.string.safeguard_dev_options_red_desc_non_owner);
            }
            // Non-owners get the button hidden in RED and YELLOW, and GREEN hides it for everyone.
            setButtonVisible(isOwner);
        } else if (isDevelopmentEnabled) {
            state = SafeguardState.YELLOW;
            if (isOwner) {
                setStatusTextRes(R.string.safeguard_dev_options_yellow_status);
                setDescriptionRes(R.string.safeguard_dev_options_yellow_desc);
            } else {
                setStatusTextRes(R.string.safeguard_dev_options_yellow_status_non_owner);
                setDescriptionRes(R.string.safeguard_dev_options_yellow_desc_non_owner);
            }
            setButtonVisible(isOwner);
        } else if (!isDebugEnabled && !isDevelopmentEnabled){
            state = SafeguardState.GREEN;
            if (isOwner) {
                setStatusTextRes(R.string.safeguard_dev_options_green_status);
                setDescriptionRes(R.string.safeguard_dev_options_green_desc);
            } else {
                setStatusTextRes(R.string.safeguard_dev_options_green_status_non_owner);
                setDescriptionRes(R.string.safeguard_dev_options_green_desc_non_owner);
            }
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
        // Opens DevOptionsSafeguardActivity through an explicit component Intent on the given
        // context, in any state.
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName(context, DevOptionsSafeguardActivity.class));
        context.startActivity(launchIntent);
    }
}
