/*
 * Opens each safeguard detail activity on a SafeguardDevice whose settings the test prepares, then
 * reads the status text and icon and clicks a button to see which intent it starts. open sets the
 * activity up and fails at once if no status icon drawable is set. click performs the click and
 * returns the next started intent, or null when none was started. Screens that must react to later
 * changes are kept as controllers, so pause and resume can make them check their item again.
 */
package com.garrobex.privacydashboard.safeguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.privacydashboard.AlertsListActivity;
import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SafeguardDevice;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.permissions.PermissionsRequestingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Each safeguard's detail screen shows its item's state (icon, status, description) and its
 * button starts the screen the state calls for.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeguardDetailScreensTest {
    private final SafeguardDevice device = new SafeguardDevice();

    /**
     * Runs after every test, failed ones included, so the device is released before the next test.
     */
    @After
    public void tearDown() {
        device.release();
    }

    /**
     * The drawable check makes every screen opened this way prove it set its status icon before
     * any status text is compared.
     */
    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        assertNotNull(((ImageView) activity.findViewById(R.id.status_icon)).getDrawable());
        return activity;
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Each call takes one intent from the shadow's queue, so two clicks in a row read two separate
     * intents.
     */
    private static Intent click(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void actionScreensShowTheStateAndStartWhatItNeeds() {
        // One device state serves every screen below: the helper's settings, package verification
        // off, and one stored alert of type 2.
        device.developerOptionsOnWithoutLock();
        Settings.Global.putInt(device.app.getContentResolver(), "package_verifier_enable", 0);
        long packageId = StorageUtils.addPackage(device.app, 10123, "com.example.snoop");
        StorageUtils.insertAlert(device.app, 2, packageId, "com.example.snoop", 1, 70, System.currentTimeMillis());

        PasswordActivity password = open(PasswordActivity.class);
        assertEquals(device.string(R.string.safeguard_password_red_status), status(password));
        // The password screen reports RED here, and both its button and the encryption button
        // start the platform's set-new-password action.
        assertEquals("android.app.action.SET_NEW_PASSWORD", click(password, R.id.button).getAction());

        DeviceEncryptionActivity encryption = open(DeviceEncryptionActivity.class);
        assertEquals(device.string(R.string.safeguard_device_encryption_yellow_status), status(encryption));
        assertEquals("android.app.action.SET_NEW_PASSWORD", click(encryption, R.id.button).getAction());

        ActivityController<AntiTheftProtectionSafeguardActivity> antiTheftScreen =
                Robolectric.buildActivity(AntiTheftProtectionSafeguardActivity.class).setup();
        AntiTheftProtectionSafeguardActivity antiTheft = antiTheftScreen.get();
        assertEquals(device.string(R.string.safeguard_antitheft_protection_red_status_permission), status(antiTheft));
        antiTheft.findViewById(R.id.button).performClick();
        // The permission screen is started for a result with request code 1, so its answer comes
        // back to this activity.
        ShadowActivity.IntentForResult request = shadowOf(antiTheft).getNextStartedActivityForResult();
        assertEquals(PermissionsRequestingActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1, request.requestCode);
        // Allowed there: back on the screen it shows the next step, still RED.
        shadowOf(device.app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Resuming makes the screen check the permission again, so its status moves on to the
        // account step.
        antiTheftScreen.pause().resume();
        assertEquals(device.string(R.string.safeguard_antitheft_protection_red_status_google_account), status(antiTheft));

        DevOptionsSafeguardActivity devOptions = open(DevOptionsSafeguardActivity.class);
        assertEquals(device.string(R.string.safeguard_dev_options_red_status), status(devOptions));
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, click(devOptions, R.id.button).getAction());

        UnknownSourcesActivity unknownSources = open(UnknownSourcesActivity.class);
        assertEquals(device.string(R.string.safeguard_unkn_sources_yellow_not_scanned_status), status(unknownSources));
        // With verification off, the button opens the app verification settings by explicit
        // component name.
        assertEquals("com.google.android.gms.security.settings.VerifyAppsSettingsActivity",
                click(unknownSources, R.id.button).getComponent().getClassName());

        UnusedPermissionSafeguardActivity unused = open(UnusedPermissionSafeguardActivity.class);
        assertEquals(device.string(R.string.safeguard_unused_permission_yellow_status), status(unused));
        Intent alerts = click(unused, R.id.button);
        assertEquals(AlertsListActivity.class.getName(), alerts.getComponent().getClassName());
        // The alerts list gets sensor_type 2, the same type the alert was stored with above.
        assertEquals(2, alerts.getIntExtra("sensor_type", 0));

        // A device that cannot encrypt is sent to the encryption screen.
        shadowOf(device.app.getSystemService(DevicePolicyManager.class))
                .setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED);
        // A fresh screen is opened so the unsupported status is read when it is created.
        encryption = open(DeviceEncryptionActivity.class);
        assertEquals(device.string(R.string.safeguard_device_encryption_red_status), status(encryption));
        assertEquals("android.app.action.START_ENCRYPTION", click(encryption, R.id.button).getAction());
    }

    @Test
    public void securityPatchScreenShowsThePatchLevelAndRecordsAnUpdateCheck() {
        // The patch is months old and the user last looked for updates 100 days ago.
        DtekUtils.initUpdateTimes(device.app);
        // 100L keeps the product in long: 100 days is 8,640,000,000 ms, far beyond int range.
        DtekUtils.getPreferences(device.app, SafeguardDevice.PREFERENCES, 0).edit()
                .putLong("last_check_update_time", System.currentTimeMillis() - 100L * 24 * 3600 * 1000).commit();
        ActivityController<SecurityPatchSafeguardActivity> controller =
                Robolectric.buildActivity(SecurityPatchSafeguardActivity.class).setup();
        SecurityPatchSafeguardActivity patch = controller.get();
        // The expected status is the title string with its %s replaced by the build's patch level.
        assertEquals(device.string(R.string.safeguard_security_patch_status_title)
                .replace("%s", Build.VERSION.SECURITY_PATCH), status(patch));
        // Drawables are compared by constant state because getDrawable returns a new object each
        // time; the poor shield is the icon shown for RED.
        assertEquals(device.app.getDrawable(R.drawable.ic_shield_poor_36dp).getConstantState(),
                ((ImageView) patch.findViewById(R.id.status_icon)).getDrawable().getConstantState());

        Intent page = click(patch, R.id.button);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https", page.getData().getScheme());
        // This second-button click must be what records the update check: no preference is written
        // afterwards, yet the icon changes on resume.
        assertEquals(Settings.ACTION_SYSTEM_UPDATE_SETTINGS, click(patch, R.id.second_button).getAction());

        // Back from the update screen the recent check lifts the item from RED to YELLOW.
        controller.pause().resume();
        assertEquals(device.app.getDrawable(R.drawable.ic_shield_moderate_36dp).getConstantState(),
                ((ImageView) patch.findViewById(R.id.status_icon)).getDrawable().getConstantState());
    }

    @Test
    public void statusOnlyScreensShowAnInsecureBuildWithoutButton() {
        // The property is read as each screen below opens, so both show their insecure texts.
        ShadowSystemProperties.override("ro.boot.binfo.bbss_insecure", "true");
        Activity hardware = open(BlackBerryHwSafeguardActivity.class);
        assertEquals(device.string(R.string.safeguard_blackberry_hw_insecure_yellow_status), status(hardware));
        assertEquals(View.GONE, hardware.findViewById(R.id.button).getVisibility());
        Activity threats = open(ThreatDetectionSafeguardActivity.class);
        assertEquals(device.string(R.string.safeguard_threat_detection_red_status), status(threats));
        assertEquals(View.GONE, threats.findViewById(R.id.button).getVisibility());
        // The second button need only be not visible, so both GONE and INVISIBLE pass.
        assertTrue(threats.findViewById(R.id.second_button).getVisibility() != View.VISIBLE);
    }
}
