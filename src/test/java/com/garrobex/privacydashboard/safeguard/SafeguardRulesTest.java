/*
 * Drives the safeguard items and their manager on a Robolectric device. Each test changes platform
 * state such as global settings, granted permissions, password complexity, accounts, installed
 * packages, stored alerts, system properties or preferences. It then calls recheck so the manager
 * reads everything again, and asserts each item's state and score. Items come from getInstance, so
 * a reference taken before a recheck shows the new state after it. The listener checks rely on
 * refreshItems notifying only items whose state changed, and on the manager keeping the same list
 * objects across refreshes.
 */
package com.garrobex.privacydashboard.safeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AppOpsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SafeguardDevice;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.safeguard.SafeguardItem.SafeguardState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The rules the main screen and the detail screens rest on: each safeguard's state and score
 * from the device's settings, the manager's sums and lists, and the change listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeguardRulesTest {
    /**
     * JUnit builds a new test object for every test method, so each test gets its own
     * SafeguardDevice and nothing set on it carries over.
     */
    private final SafeguardDevice device = new SafeguardDevice();

    /**
     * Runs after every test, failed ones included, so what the device holds is released before the
     * next test starts.
     */
    @After
    public void tearDown() {
        device.release();
    }

    /**
     * Checks the device again, as the main screen does when it comes back.
     */
    private void recheck() {
        // The items do not see a settings change until refreshItems runs, so every state assertion
        // follows a call here.
        device.manager().refreshItems(device.app);
    }

    /**
     * The item id is the failure message, so a failing check names the safeguard; scores are
     * floats such as 0.5 and 1.5, hence the 0.001 tolerance.
     */
    private static void assertItem(SafeguardItem item, SafeguardState state, float score) {
        assertEquals(item.getId(), state, item.getState());
        assertEquals(item.getId(), score, item.getScore(), 0.001f);
    }

    private void setGlobal(String name, int value) {
        // Writes through the app's content resolver, which is where the items read these values
        // during refreshItems.
        Settings.Global.putInt(device.app.getContentResolver(), name, value);
    }

    /**
     * There are three steps. Dev options falls from GREEN 1.5 to YELLOW 0.5 to RED 0 as developer
     * settings and then ADB come on, while password and encryption climb to GREEN 2 once a decrypt
     * password and high complexity are set.
     */
    @Test
    public void devOptionsScreenLockAndEncryptionFollowTheDeviceSettings() {
        SafeguardItem devOptions = DevOptionsSafeguard.getInstance(device.app);
        SafeguardItem password = PasswordSafeguard.getInstance(device.app);
        SafeguardItem encryption = DeviceEncryptionSafeguard.getInstance(device.app);
        recheck();
        assertItem(devOptions, SafeguardState.GREEN, 1.5f);
        assertItem(password, SafeguardState.RED, 0);
        assertItem(encryption, SafeguardState.YELLOW, 0.5f);
        // With no lock the encryption button asks for a lock. Once a lock exists it points at
        // settings instead, though the state stays YELLOW 0.5.
        assertEquals(R.string.safeguard_device_encryption_action_button_lock, encryption.getButtonResId());

        setGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        device.setSecure(true);
        recheck();
        assertItem(devOptions, SafeguardState.YELLOW, 0.5f);
        // A lock of unknown strength (a pattern) is weak.
        assertItem(password, SafeguardState.YELLOW, 1);
        assertItem(encryption, SafeguardState.YELLOW, 0.5f);
        assertEquals(R.string.safeguard_device_encryption_action_button_settings, encryption.getButtonResId());

        setGlobal(Settings.Global.ADB_ENABLED, 1);
        setGlobal("require_password_to_decrypt", 1);
        // Granted before the complexity is set, because the platform answers password complexity
        // queries only for apps holding this permission.
        shadowOf(device.app).grantPermissions("android.permission.REQUEST_PASSWORD_COMPLEXITY");
        shadowOf(device.app.getSystemService(android.app.admin.DevicePolicyManager.class))
                .setPasswordComplexity(android.app.admin.DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
        recheck();
        assertItem(devOptions, SafeguardState.RED, 0);
        assertItem(password, SafeguardState.GREEN, 2);
        assertItem(encryption, SafeguardState.GREEN, 2);
    }

    /**
     * The maximum score depends on the permission: 0.5 without GET_ACCOUNTS and 2 with it, so the
     * manager's summed maximum changes when the user grants it.
     */
    @Test
    public void antiTheftNeedsTheAccountsPermissionAGoogleAccountAndAStrongLock() {
        SafeguardItem antiTheft = AntiTheftSafeguard.getInstance(device.app);
        recheck();
        assertItem(antiTheft, SafeguardState.RED, 0);
        assertEquals(0.5f, antiTheft.getMaxScore(), 0.001f);
        assertEquals(R.string.safeguard_antitheft_protection_red_status_permission, antiTheft.getStatusTextResId());

        // Granting what the detail screen asks for is what the item checks.
        shadowOf(device.app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        recheck();
        assertEquals(R.string.safeguard_antitheft_protection_red_status_google_account, antiTheft.getStatusTextResId());
        assertEquals(2f, antiTheft.getMaxScore(), 0.001f);

        // The account alone is not enough: with a lock of unknown strength the item stops at
        // YELLOW 1.
        shadowOf(AccountManager.get(device.app)).addAccount(new Account("user@example.com", "com.google"));
        device.setSecure(true);
        recheck();
        assertItem(antiTheft, SafeguardState.YELLOW, 1);

        shadowOf(device.app).grantPermissions("android.permission.REQUEST_PASSWORD_COMPLEXITY");
        shadowOf(device.app.getSystemService(android.app.admin.DevicePolicyManager.class))
                .setPasswordComplexity(android.app.admin.DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM);
        // Medium complexity is already enough to lift this item to GREEN 2.
        recheck();
        assertItem(antiTheft, SafeguardState.GREEN, 2);
    }

    @Test
    public void unknownSourcesSecurityPatchAndUnusedPermissionsFollowTheDevice() {
        SafeguardItem unknownSources = UnknownSourcesSafeguard.getInstance(device.app);
        SafeguardItem patch = SecurityPatchSafeguard.getInstance(device.app);
        SafeguardItem unused = UnusedPermissionSafeguard.getInstance(device.app);
        // Today's date in the yyyy-MM-dd form the patch level uses. Locale.US keeps the digits
        // ASCII whatever the default locale is, and a patch from today gives GREEN 1.
        ShadowBuild.setVersionSecurityPatch(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        recheck();
        assertItem(unknownSources, SafeguardState.GREEN, 1.5f);
        assertItem(patch, SafeguardState.GREEN, 1);
        assertItem(unused, SafeguardState.GREEN, 1);

        // An app allowed to install apps, an old patch and an unused-permission alert.
        PackageInfo installer = new PackageInfo();
        installer.packageName = "com.example.installer";
        installer.requestedPermissions = new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES};
        installer.applicationInfo = new ApplicationInfo();
        installer.applicationInfo.packageName = installer.packageName;
        // The same uid 10200 is passed to setMode below, so the allowed install app-op matches
        // this package and the item sees one app able to install others.
        installer.applicationInfo.uid = 10200;
        shadowOf(device.app.getPackageManager()).installPackage(installer);
        shadowOf(device.app.getSystemService(AppOpsManager.class)).setMode(
                "android:request_install_packages", 10200, installer.packageName, AppOpsManager.MODE_ALLOWED);
        ShadowBuild.setVersionSecurityPatch("2020-01-05");
        // The alert is written only through StorageUtils and the package is never installed, yet
        // the unused-permission item drops to YELLOW 0.5.
        long packageId = StorageUtils.addPackage(device.app, 10123, "com.example.snoop");
        StorageUtils.insertAlert(device.app, 2, packageId, "com.example.snoop", 1, 70, System.currentTimeMillis());
        recheck();
        assertItem(unknownSources, SafeguardState.YELLOW, 0.5f);
        // Checked for updates when the patch was found newer: recently.
        assertItem(patch, SafeguardState.YELLOW, 0.5f);
        assertItem(unused, SafeguardState.YELLOW, 0.5f);

        // Turning package verification off, on top of the allowed installer, takes unknown sources
        // from YELLOW 0.5 to RED 0.
        setGlobal("package_verifier_enable", 0);
        // 31L keeps the product in long: 31 days is 2,678,400,000 ms, more than Integer.MAX_VALUE
        // (2,147,483,647), so int arithmetic would overflow. A check that old, with the old patch,
        // gives RED.
        DtekUtils.getPreferences(device.app, SafeguardDevice.PREFERENCES, 0).edit()
                .putLong("last_check_update_time", System.currentTimeMillis() - 31L * 24 * 3600 * 1000).commit();
        recheck();
        assertItem(unknownSources, SafeguardState.RED, 0);
        assertItem(patch, SafeguardState.RED, 0);
    }

    /**
     * The registry starts GREEN with score 0, so it adds nothing to the total. The insecure-build
     * property then turns the three platform items RED with score -99 and the registry RED.
     */
    @Test
    public void insecureBuildTurnsThePlatformItemsAndThreatDetectionRed() {
        SafeguardManager manager = device.manager();
        SafeguardItem registry = SafeguardRegistry.getInstance(device.app);
        assertTrue(manager.isReady());
        assertItem(registry, SafeguardState.GREEN, 0);
        List<SafeguardItem> told = new ArrayList<>();
        // told::add records each item handed to the listener; only the registry's own change
        // should arrive, once.
        registry.addListener(told::add);

        ShadowSystemProperties.override("ro.boot.binfo.bbss_insecure", "true");
        recheck();
        for (SafeguardItem item : new SafeguardItem[]{BlackBerryHwSafeguard.getInstance(device.app),
                BlackBerryOsSafeguard.getInstance(device.app), BlackBerryOsIntegritySafeguard.getInstance(device.app)}) {
            assertItem(item, SafeguardState.RED, -99);
        }
        assertItem(registry, SafeguardState.RED, 0);
        assertEquals(1, told.size());
        // The registry's change also moves it into the manager's PROBLEMATIC list.
        assertTrue(manager.getItems(SafeguardManager.ListCategory.PROBLEMATIC).contains(registry));
    }

    @Test
    public void managerSumsScoresKeepsItsListsInPlaceAndTellsAListenerAddedTwiceOnce() {
        SafeguardManager manager = device.manager();
        float score = 0;
        float max = 0;
        // The expected totals are summed over getSafeguards, so getScore and getMaxScore must
        // cover exactly those items.
        for (SafeguardItem item : manager.getSafeguards()) {
            score += item.getScore();
            max += item.getMaxScore();
        }
        assertEquals(score, manager.getScore(), 0.001f);
        assertEquals(max, manager.getMaxScore(), 0.001f);
        // Kept so identity can be checked after the refresh: the manager updates this same list
        // rather than handing out a new one.
        List<SafeguardItem> problematic = manager.getItems(SafeguardManager.ListCategory.PROBLEMATIC);
        SafeguardItem devOptions = DevOptionsSafeguard.getInstance(device.app);
        List<SafeguardItem> told = new ArrayList<>();
        SafeguardItem.ItemChangeListener listener = told::add;
        manager.addListener(listener);
        // Added twice on purpose; the single notification below shows that a duplicate add is not
        // called twice.
        manager.addListener(listener);

        recheck();
        // Nothing changed, so no call arrives: refreshItems notifies only items whose state
        // changed.
        assertEquals(0, told.size());
        setGlobal(Settings.Global.ADB_ENABLED, 1);
        recheck();
        assertEquals(1, told.size());
        // Enabling ADB alone turns dev options from GREEN 1.5 to RED 0, so it is the only item
        // reported and the total drops by exactly 1.5.
        assertSame(devOptions, told.get(0));
        assertSame(problematic, manager.getItems(SafeguardManager.ListCategory.PROBLEMATIC));
        assertTrue(problematic.contains(devOptions));
        assertTrue(!manager.getItems(SafeguardManager.ListCategory.GOOD).contains(devOptions));
        assertEquals(score - 1.5f, manager.getScore(), 0.001f);

        // After removal, switching ADB back off changes dev options again, but told still holds a
        // single entry.
        manager.removeListener(listener);
        setGlobal(Settings.Global.ADB_ENABLED, 0);
        recheck();
        assertEquals(1, told.size());
    }
}
