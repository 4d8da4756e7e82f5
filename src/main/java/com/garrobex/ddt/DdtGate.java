/*
 * Decides whether a diagnostic feature may run on this device. isDdtPermitted asks the system
 * token service for a token, maps its payload text to a role and checks that role's bit in the
 * requested feature type; devices whose security property reads insecure pass without a token, and
 * the diag.enabled property is applied last and can still deny. The static ddtState, userRole and
 * userGroup fields record the outcome of the latest check as side effects. isSfilabBuild
 * separately caches whether the build flavor contains that marker.
 */
package com.garrobex.ddt;

import android.os.ServiceManager;
import android.util.Log;

import com.garrobex.tokenservice.ITokenService;

/**
 * Provides helper methods for handling token operations.
 */
public class DdtGate {
    private static final String TAG = DdtGate.class.getSimpleName();
    /**
     * Label of the last check: DDT_ plus the role name with spaces turned into underscores, or the
     * insecure-device label.
     */
    private static String ddtState = "NO_DDT_TOKEN";
    /**
     * Role code of the last check; roleName maps this starting value to End Customer.
     */
    private static int userRole = 0x04;
    private static String userGroup = "Acme";

    private DdtGate() {}

    /**
     * Substring match: "carrier" wins when both markers appear, and anything else maps to role 0;
     * callers pass a non-null payload because isDdtPermitted returns early on null.
     */
    private static int parseRole(String payload) {
        if (payload.contains("carrier")) {
            userGroup = roleName(1);
            return 1;
        }
        if (payload.contains("ext")) {
            userGroup = roleName(3);
            return 3;
        }
        userGroup = "Acme";
        return 0;
    }

    /**
     * Cache with -1 unchecked, 1 marker present, 0 absent; the flavor is read once per process,
     * while the production flag is read on every call.
     */
    private static int sfilabState = -1;

    public static boolean isSfilabBuild() {
        if (sfilabState == -1) {
            final String buildFlavor = getBuildFlavor();
            if (buildFlavor != null && buildFlavor.contains("sfilab")) {
                Log.i(TAG, "Special sfilab build found");
                sfilabState = 1;
            } else {
                sfilabState = 0;
            }
        }
        return sfilabState == 1
                && !isProductionFlag();
    }

    public static boolean isDdtPermitted(int ddtFeatureType) {
        boolean executionAllowed = false;
        boolean isTokenPresent = false;
        String payload = null;
        boolean isRoleSupported;

        try {
            // One catch covers the lookup and both calls, so an unavailable service or a failing
            // call leaves isTokenPresent false.
            ITokenService tokenService = ITokenService.Stub.asInterface(ServiceManager.getService("TokenService"));
            // The service reports presence as the integer 1.
            isTokenPresent = (tokenService.isTokenPresent("ddt.tkn") == 1) ? true : false;
            if (isTokenPresent) {
                payload = tokenService.getTokenPayload("ddt.tkn");
            }
        } catch (Throwable t) {
            Log.w(TAG, "isTokenPresent error: " + t.getMessage());
        }

        if (!isTokenPresent) {
            Log.d(TAG, "ddt token is absent");
        }
        if (isTokenPresent) {
            if (payload == null) {
                Log.e(TAG, "Token payload empty. Unable to determine user role.");
                return false;
            } else {
                Log.d(TAG, "Token payload: " + payload);
            }
            // Example: a payload containing "carrier" gives role 1, ddtState DDT_Carrier_Tester,
            // and a feature check against bit 4.
            userRole = parseRole(payload);
            ddtState = "DDT_" + roleName(userRole).replace(" ", "_");
            isRoleSupported = isRolePermitted(ddtFeatureType, userRole);
            executionAllowed = isRoleSupported;
        }

        // After a denial, insecure devices are allowed and reset to role 0; on secure devices
        // isTokenCheckIgnored returns false and the denial stands.
        if (!executionAllowed && isTokenCheckIgnored()) {
            executionAllowed = true;
            userRole = 0;
        }

        // diag.enabled is checked last and can deny even an allowed result.
        executionAllowed = executionAllowed && SystemProps.isDiagEnabled();

        return executionAllowed;
    }

    private static boolean isRolePermitted(int ddtFeatureType, int userRole) {
        boolean isSupported = false;

        // Feature type 0 places no restriction, so every role passes, including unknown ones.
        if (ddtFeatureType == 0) {
            Log.d(TAG, "DDT Feature permitted for user role " + roleName(userRole));
            return true;
        }

        int bitmask = 0;

        // each role is allowed through its own bit of the feature type
        switch (userRole) {
            case 0:
                bitmask = 1;
                break;
            case 1:
                bitmask = 4;
                break;
            case 3:
                bitmask = 2;
                break;
            default:
                Log.e(TAG, "isUserRoleSupported() failed due to invalid role");
                return false;
        }

        // Example: feature type 5 (binary 101) admits role 0 (bit 1) and role 1 (bit 4) but not
        // role 3 (bit 2).
        isSupported = ((ddtFeatureType & bitmask) == bitmask);
        Log.d(TAG, "DDT feature permitted for user role " + roleName(userRole)
                + (isSupported ? ": true" : ": false"));
        return isSupported;
    }

    public static String roleName(int role) {
        switch (role) {
            case 0:  return "Acme Employee";
            case 1:  return "Carrier Tester";
            case 3:  return "External Beta Tester";
            case 4:  return "End Customer";
            default: return "Unknown";
        }
    }

    /**
     * Besides answering, this records the insecure-device label in ddtState.
     */
    private static boolean isTokenCheckIgnored() {
        if (!SystemProps.isSecureDevice()) {
            Log.d(TAG, "ddt token check ignored on insecure device");
            ddtState = "DDT_NO_TOKEN_INSECURE";
            return true;
        }

        return false;
    }

    /**
     * getProperty returns an empty string rather than null, and an empty flavor never contains the
     * marker, so isSfilabBuild caches 0.
     */
    private static String getBuildFlavor() {
        String buildFlavor = SystemProps.getProperty("ro.build.flavor");
        if (buildFlavor == null || buildFlavor.isEmpty()) {
            Log.e(TAG, "ro.build.flavor is not available");
        }
        return buildFlavor;
    }

    /**
     * A missing or unreadable property counts as false.
     */
    private static boolean isProductionFlag() {
        return SystemProps.getBooleanProperty("ro.boot.inproductionflag", false);
    }
}
