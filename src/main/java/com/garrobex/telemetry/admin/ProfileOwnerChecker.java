package com.garrobex.telemetry.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Checks whether an active device admin is a profile owner
 */

public final class ProfileOwnerChecker {
    /**
     * @param context application context
     * @return true if any active admin package is a profile owner
     */
    public static boolean hasProfileOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        List<ComponentName> activeAdmins = dpm.getActiveAdmins();
        if (activeAdmins != null) {
            for (ComponentName admin : activeAdmins) {
                if (dpm.isProfileOwnerApp(admin.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
