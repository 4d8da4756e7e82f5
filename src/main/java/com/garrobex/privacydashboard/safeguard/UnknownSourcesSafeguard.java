/*
 * Combines three inputs into one state. The first is whether apps from unknown sources may be
 * installed, read in a way that depends on the API level. The second is whether Google services
 * are disabled, as DtekUtils reports. The third is the global app verifier setting. Each refresh
 * reads all three again and sets the state, the texts, the button visibility and the button label.
 * Opening the item starts UnknownSourcesActivity.
 */
package com.garrobex.privacydashboard.safeguard;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.safeguard.ui.UnknownSourcesActivity;

import java.util.Arrays;

/**
 * Unknown sources item. With Google services, it is RED when apps from unknown sources may be
 * installed and app verification is off, YELLOW when only one of the two holds (the
 * not-scanned description marks verification being off), and GREEN otherwise. Without Google
 * services there is no verification to check: unknown sources allowed is RED, else GREEN.
 */
public class UnknownSourcesSafeguard extends SafeguardItem {
    // do not change tag - internal ID
    private static final String tag = "j";

    /**
     * The app-op name passed to checkOpNoThrow as a string, once per package.
     */
    private static final String OPSTR_REQUEST_INSTALL_PACKAGES = "android:request_install_packages";
    /**
     * Global settings key read by isAppVerificationEnabled.
     */
    private static final String PACKAGE_VERIFIER_ENABLE = "package_verifier_enable";

    private UnknownSourcesSafeguard(Context context) {
        super(context);
    }

    protected static UnknownSourcesSafeguard instance = null;

    public static UnknownSourcesSafeguard getInstance(Context context) {
        if (instance == null) {
            instance = UnknownSourcesSafeguard.createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized UnknownSourcesSafeguard createInstance(Context context) {
        if (instance == null) {
            instance = new UnknownSourcesSafeguard(context);
            instance.init(context);
        }
        return instance;
    }

    /**
     * Before API 26 this is the device-wide setting. From API 26 it is true when any installed
     * app that asks for REQUEST_INSTALL_PACKAGES has been allowed to install apps.
     */
    private boolean isUnknownSourcesAllowed(Context context) {
        // Before API 26 one device-wide setting decides. A missing value reads as 0, which means
        // not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
        }

        PackageManager packageManager = context.getPackageManager();
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // GET_PERMISSIONS is needed so that requestedPermissions is filled. Packages with none, or
        // with no application info, are skipped.
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            if (packageInfo.requestedPermissions == null || packageInfo.applicationInfo == null
                    || !Arrays.asList(packageInfo.requestedPermissions).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                continue;
            }
            // Only MODE_ALLOWED counts, so default, ignored or errored modes mean not allowed. The
            // first allowed app ends the scan.
            if (appOpsManager.checkOpNoThrow(OPSTR_REQUEST_INSTALL_PACKAGES,
                    packageInfo.applicationInfo.uid, packageInfo.packageName) == AppOpsManager.MODE_ALLOWED) {
                return true;
            }
        }
        return false;
    }

    /**
     * The global verifier setting; absent means on.
     */
    private boolean isAppVerificationEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), PACKAGE_VERIFIER_ENABLE, 1) != 0;
    }

    @Override
    public int getTitleResId() {
        return R.string.safeguard_unkn_sources_title;
    }

    @Override
    public String getId() {
        return tag;
    }

    /**
     * GREEN gives 1.5, YELLOW 0.5, and RED or a state not yet refreshed gives 0.
     */
    @Override
    public float getScore() {
        // The maximum is 1.5, so YELLOW earns a third of it.
        if (state == SafeguardState.GREEN)       return 1.5f;
        else if (state == SafeguardState.YELLOW) return .5f;
        else                                     return 0;
    }

    @Override
    public float getMaxScore() {
        return 1.5f;
    }

    @Override
    protected void refresh(Context context) {
        boolean unknownSourcesAllowed = isUnknownSourcesAllowed(context);
        boolean googleServicesDisabled = DtekUtils.isGoogleServicesDisabled();
        // When Google services are disabled the setting is never read, and verification counts as
        // off.
        boolean verificationEnabled = !googleServicesDisabled && isAppVerificationEnabled(context);

        // Example: unknown sources allowed, Google services disabled. verificationEnabled is
        // false, so the result is RED.
        if (unknownSourcesAllowed && !verificationEnabled) {
            state = SafeguardState.RED;
            setStatusTextRes(R.string.safeguard_unkn_sources_red_status);
            setDescriptionRes(R.string.safeguard_unkn_sources_red_desc);
            setButtonVisible(true);
        } else if (unknownSourcesAllowed) {
            state = SafeguardState.YELLOW;
            setStatusTextRes(R.string.safeguard_unkn_sources_yellow_status);
            setDescriptionRes(R.string.safeguard_unkn_sources_yellow_desc);
            setButtonVisible(true);
        } else if (!verificationEnabled && !googleServicesDisabled) {
            state = SafeguardState.YELLOW;
            setStatusTextRes(R.string.safeguard_unkn_sources_yellow_not_scanned_status);
            setDescriptionRes(R.string.safeguard_unkn_sources_yellow_not_scanned_desc);
            setButtonVisible(true);
        } else {
            state = SafeguardState.GREEN;
            setStatusTextRes(R.string.safeguard_unkn_sources_green_status);
            setDescriptionRes(R.string.safeguard_unkn_sources_green_desc);
            setButtonVisible(false);
        }
        // The button label is set in every state, even when the button is hidden.
        setButtonTextRes(R.string.safeguard_unkn_sources_button);

        DtekUtils.logDebug(tag, "refreshInternal: state = " + state, Log.DEBUG);
    }

    @Override
    public SafeguardCategory getCategory() {
        return SafeguardCategory.SAFEGUARD;
    }

    @Override
    public void openSettings(Context context) {
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName(context, UnknownSourcesActivity.class));
        context.startActivity(launchIntent);
    }
}
