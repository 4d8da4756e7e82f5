/*
 * Sets up a Robolectric device for the settings tests and holds the helpers they share. The
 * constructor registers the privacy-stats service, writes ANDROID_ID, resets storage, grants the
 * app's permission, declares three platform permission groups and makes app-details intents
 * resolve. Tests create it as their first field, so all of this runs before their apps are
 * installed. installApp puts a package into the shadow package manager and stores it through
 * StorageUtils, returning the id that level, recordEvent and the screens' extras use. await drives
 * the main looper and background work, and release undoes the one system property the constructor
 * sets.
 */
package com.garrobex.privacydashboard.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import blackberry.app.PrivacyStatsManager;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.StorageUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.function.BooleanSupplier;

/**
 * Plays the device for the settings and permission tests: the privacy-stats service, ANDROID_ID,
 * the platform's location, camera and microphone permissions, installed apps (stored through the
 * app's provider as the service does on install), and the app's own signature permission.
 */
public class SettingsDevice {
    /**
     * The preference file that pref reads.
     */
    public static final String PREFERENCES = "com.garrobex.privacydashboard.PREFERENCES";
    public static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    public static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    public static final String CAMERA = "android.permission.CAMERA";
    public static final String MIC = "android.permission.RECORD_AUDIO";

    public final Application app = RuntimeEnvironment.getApplication();

    public SettingsDevice() {
        // A spinner tells its listener of a new selection after its next layout, as on a device,
        // not at once on every setSelection as Robolectric's shadow does by default.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
                .setSystemService("privacystats", new PrivacyStatsManager(app));
        // A fixed ANDROID_ID, so any code reading it gets the same value in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c01d3e4a677");
        // Comes before any installApp call, so the apps that tests install are stored after this
        // reset.
        StorageUtils.reset(app);
        // Grants the app the permission that the class comment calls its own signature permission.
        shadowOf(app).grantPermissions("com.garrobex.privacydashboard.ACCESS_INTERNAL_DATA");
        platformGroup("android.permission-group.LOCATION", FINE, COARSE);
        platformGroup("android.permission-group.CAMERA", CAMERA);
        platformGroup("android.permission-group.MICROPHONE", MIC);
        // The device's settings app shows any app's details.
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        // The filter below attaches to this settings activity and matches app-details intents with
        // a package: URI, so such intents resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, filter);
    }

    /**
     * Gives the spinners back their default host behaviour for the other tests.
     */
    public void release() {
        // The property is process-wide, so each test's @After must clear it.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Declares a platform permission group with its dangerous permissions, as a device has them.
     */
    public void platformGroup(String group, String... permissions) {
        PermissionGroupInfo groupInfo = new PermissionGroupInfo();
        groupInfo.name = group;
        // The label is the text after the last dot, so "android.permission-group.LOCATION" is
        // labelled LOCATION.
        groupInfo.nonLocalizedLabel = group.substring(group.lastIndexOf('.') + 1);
        shadowOf(app.getPackageManager()).addPermissionGroupInfo(groupInfo);
        for (String name : permissions) {
            // Each permission is declared as a dangerous, installed platform permission belonging
            // to the group.
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.group = group;
            info.packageName = "android";
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            info.flags = PermissionInfo.FLAG_INSTALLED;
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
    }

    /**
     * Installs an app requesting the given permissions; those listed in granted are allowed. The
     * app is then stored through the provider, with a notification row per sensor it requests.
     *
     * @return the app's id in the packages table
     */
    public long installApp(String name, String label, String[] requested, String... granted) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.targetSdkVersion = Build.VERSION_CODES.P;
        // The uid is 10100 plus the package name's length: "com.example.cam" has 15 characters, so
        // 10115. A test removing a package through StorageUtils must compute it the same way.
        info.applicationInfo.uid = 10100 + name.length();
        info.requestedPermissions = requested;
        // The flags match requested one to one. Entries stay 0, meaning not granted, unless the
        // name appears in granted, so with no granted arguments nothing is granted.
        info.requestedPermissionsFlags = new int[requested.length];
        for (int i = 0; i < requested.length; i++) {
            for (String g : granted) {
                if (g.equals(requested[i])) {
                    info.requestedPermissionsFlags[i] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
                }
            }
        }
        // The package manager lists the app before StorageUtils.addPackage runs.
        shadowOf(app.getPackageManager()).installPackage(info);
        // The returned id is the row id that the tests pass as a package id.
        return StorageUtils.addPackage(app, info.applicationInfo.uid, name);
    }

    /**
     * Records a location event of the app, with its data and one track point, through the provider.
     */
    public void recordEvent(long packageId) {
        ContentValues event = new ContentValues();
        event.put("events_packageId", packageId);
        // A location event (sensor 1) at time 1000.
        event.put("events_sensor", 1);
        event.put("events_time", 1000L);
        // The provider returns the new row's URI, and its last segment is the event id that the
        // data and track point attach to.
        long eventId = Long.parseLong(app.getContentResolver()
                .insert(DashboardContract.Events.uri, event).getLastPathSegment());
        StorageUtils.storeData(app, eventId, "{}");
        StorageUtils.insertTrackPoint(app, eventId, 43.6, 1.4, 1000L);
    }

    /**
     * The stored level of one app's sensor, or -1 when there is no row.
     */
    public int level(long packageId, int sensor) {
        try (Cursor c = app.getContentResolver().query(DashboardContract.NotfSettings.uri,
                new String[]{"notfSettings_enabled"}, "notfSettings_packageId=? AND notfSettings_sensor=?",
                new String[]{String.valueOf(packageId), String.valueOf(sensor)}, null)) {
            // Only the first matching row is read, and try-with-resources closes the cursor.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    public boolean pref(String key) {
        // A missing key reads false.
        return DtekUtils.getPreferences(app, PREFERENCES, 0).getBoolean(key, false);
    }

    public <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views exist when it is returned.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Lets loaders, AsyncTasks and the main thread run until the condition holds or 10 seconds
     * pass.
     */
    public static boolean await(BooleanSupplier condition) {
        // 200 rounds with a 50 ms sleep give the 10 second limit.
        for (int i = 0; i < 200; i++) {
            // Idling comes first, so work already queued can make the condition true. A condition
            // that is already true returns after one idle, which callers use to drain the looper
            // once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The sleep gives background threads time to finish before the next idle.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption fails the test.
                throw new AssertionError(e);
            }
        }
        // Some callers assert this result and others ignore it.
        return false;
    }
}
