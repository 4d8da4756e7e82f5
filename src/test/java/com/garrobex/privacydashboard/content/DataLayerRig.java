/*
 * Fixture for the data-layer tests: static helpers that give the Robolectric device what the app
 * expects and small reads and writes through the ContentResolver. The device setup covers
 * ANDROID_ID, launchable installed apps, the privacystats system service and a sticky charging
 * battery state. Cleanup completion is observed by counting entries in CleanupTask's history text.
 * startClientService and awaitCleanups therefore poll that count instead of joining a thread.
 * Insert helpers return the new row id parsed from the returned URI, which tests pass on as
 * foreign keys.
 */
package com.garrobex.privacydashboard.content;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;

import com.garrobex.privacydashboard.ClientService;
import com.garrobex.privacydashboard.DtekUtils;

import blackberry.app.PrivacyStatsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The device's part for the data-layer tests: what a device always has (an ANDROID_ID, installed
 * apps, the platform privacy-stats service, a sticky battery state), and small reads and writes
 * through the app's ContentResolver.
 */
public final class DataLayerRig {
    /**
     * A long, so products such as 20 * DAY in the tests are computed in long arithmetic.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;

    private DataLayerRig() {
    }

    /**
     * Gives the device its ANDROID_ID and forgets ids cached by an earlier test's database (the
     * process of a real device starts with empty caches).
     */
    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        StorageUtils.reset(app);
        return app;
    }

    /**
     * Installs a launchable app with the given uid and requested permissions.
     */
    public static void installApp(Application app, String name, int uid, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.requestedPermissions = permissions;
        // The shadow package manager gets the package first; the MAIN/LAUNCHER filter on a
        // MainActivity component then makes the app appear in launcher queries.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(name, name + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Starts ClientService as the system does, with the platform's privacy-stats service in place
     * and the device on the charger, and waits for the cleanup it runs at start. The app's first
     * device scan is taken as done: it holds the shared serial executor for a minute, past the
     * end of the test.
     */
    public static ServiceController<ClientService> startClientService(Application app) throws InterruptedException {
        // Committed synchronously, so the flag is stored before the service below is created.
        DtekUtils.getPreferences(app, "com.garrobex.privacydashboard.PREFERENCES", 0).edit()
                .putBoolean("show_first_scan_notification", false).commit();
        ShadowContextImpl base = Shadow.extract(app.getBaseContext());
        // Registers the manager on the application's base context under "privacystats", so
        // getSystemService with that name returns it.
        base.setSystemService("privacystats", new PrivacyStatsManager(app));
        // Sticky, so a later registration for ACTION_BATTERY_CHANGED immediately receives this
        // charging state.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Counted before create, so the wait targets exactly the run this service starts.
        int cleanups = finishedCleanups();
        // Only onCreate is driven; the start-time cleanup is expected from it alone.
        ServiceController<ClientService> service = Robolectric.buildService(ClientService.class).create();
        awaitCleanups(cleanups + 1);
        return service;
    }

    /**
     * Cleanup runs finished in this process so far.
     */
    public static int finishedCleanups() {
        // Each finished run adds one " events deleted in " entry, and splitting with limit -1
        // keeps every piece, so n entries give n + 1 pieces. Two entries give 3 pieces and a
        // result of 2; no entries give 1 piece and 0.
        return CleanupTask.appendHistory(null).toString().split(" events deleted in ", -1).length - 1;
    }

    /**
     * Waits until that many cleanup runs have finished, up to 75 seconds: the cleanup waits on the
     * shared serial executor behind any task there, such as a first device scan (one minute).
     */
    public static void awaitCleanups(int runs) throws InterruptedException {
        // 750 waits of 100 ms make the 75-second cap; on timeout it returns quietly and the
        // caller's assertion fails instead.
        for (int i = 0; i < 750 && finishedCleanups() < runs; i++) {
            Thread.sleep(100);
        }
    }

    public static long insertPackage(ContentResolver resolver, int uid, String name) {
        ContentValues values = new ContentValues();
        values.put("packages_uid", uid);
        values.put("packages_packageName", name);
        values.put("packages_packageTrusted", 0);
        // Trust is set to 0; the id is parsed from the content URI the insert returns.
        return ContentUris.parseId(resolver.insert(DashboardContract.Packages.uri, values));
    }

    public static long insertEvent(ContentResolver resolver, long packageId, int sensor, long time) {
        ContentValues values = new ContentValues();
        values.put("events_packageId", packageId);
        values.put("events_sensor", sensor);
        values.put("events_time", time);
        // Duration, state and foreground flag are fixed; tests vary only package, sensor and time.
        values.put("events_duration", 1000);
        values.put("events_state", 1);
        values.put("events_isForeground", 0);
        return ContentUris.parseId(resolver.insert(DashboardContract.Events.uri, values));
    }

    public static Uri insertTrackPoint(ContentResolver resolver, long eventId, double lat, double lng, long time) {
        ContentValues values = new ContentValues();
        values.put("trackPoints_eventId", eventId);
        values.put("trackPoints_latitude", lat);
        values.put("trackPoints_longitude", lng);
        values.put("trackPoints_time", time);
        // Returns the URI rather than an id: for a repeated point the provider hands back the
        // existing row's URI, which the provider test compares.
        return resolver.insert(DashboardContract.TrackPoints.uri, values);
    }

    public static int count(ContentResolver resolver, Uri uri, String selection, String... args) {
        // No arguments means null selection args rather than an empty array.
        Cursor cursor = resolver.query(uri, null, selection, args.length == 0 ? null : args, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * The first column of the first row, as a long; -1 when there is no row.
     */
    public static long firstLong(ContentResolver resolver, Uri uri, String column, String selection, String... args) {
        Cursor cursor = resolver.query(uri, new String[]{column}, selection, args.length == 0 ? null : args, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }
}
