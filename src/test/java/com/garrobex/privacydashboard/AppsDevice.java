/*
 * Provides the device for the UI tests. The constructor registers a PrivacyStatsManager under
 * "privacystats", sets ANDROID_ID, resets StorageUtils, opens the app's provider and defines the
 * dangerous permissions. install, event, trackPoint and alert then write apps through the package
 * manager shadow and records through that provider. start and settle run a screen until its
 * loaders and background tasks have delivered, and texts reads back what the screen shows. `now`
 * is fixed when the device is made, so the times a test writes and the times it expects share one
 * reference.
 */
package com.garrobex.privacydashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import blackberry.app.PrivacyStatsManager;

import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.StorageUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Plays the device for the apps, sensors and usage screens: the privacy-stats service, an
 * ANDROID_ID, installed apps stored as the service stores them, and events, track points and
 * alerts written through the app's provider.
 */
public class AppsDevice {
    /**
     * Millisecond units; event and alert times in the tests are computed back from now with them.
     */
    public static final long MINUTE = 60_000L;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;

    /**
     * Each row is a permission group name followed by the permissions in that group. The
     * constructor reads element 0 as the group and the rest as its members.
     */
    private static final String[][] PLATFORM_PERMISSIONS = {
            {"android.permission-group.LOCATION", "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION"},
            {"android.permission-group.CONTACTS", "android.permission.READ_CONTACTS"},
            {"android.permission-group.SMS", "android.permission.READ_SMS"},
            {"android.permission-group.MICROPHONE", "android.permission.RECORD_AUDIO"},
            {"android.permission-group.CAMERA", "android.permission.CAMERA"},
            {"android.permission-group.CALENDAR", "android.permission.READ_CALENDAR"},
            {"android.permission-group.PHONE", "android.permission.CALL_PHONE"},
            {"android.permission-group.SENSORS", "android.permission.BODY_SENSORS"},
            {"android.permission-group.STORAGE", "android.permission.READ_EXTERNAL_STORAGE"},
    };

    public final Application app = RuntimeEnvironment.getApplication();
    public final long now = System.currentTimeMillis();
    /**
     * Uids handed to installs, one higher for each install.
     */
    private int nextUid = 10100;

    public AppsDevice() {
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
                .setSystemService("privacystats", new PrivacyStatsManager(app));
        // A fixed ANDROID_ID, so code that reads it gets a value as it would on a device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3a9c51e07b2d4f68");
        // A device process starts with empty id caches; an earlier test's database is gone.
        StorageUtils.reset(app);
        // A device creates the app's provider on the main thread as the process starts, before
        // any screen's background task can reach it first.
        app.getContentResolver().acquireContentProviderClient(DashboardContract.Packages.uri).close();
        // The platform's dangerous permissions in their groups, as a device defines them.
        for (String[] group : PLATFORM_PERMISSIONS) {
            // Each group is added before its permissions, which name it in their group field.
            PermissionGroupInfo groupInfo = new PermissionGroupInfo();
            groupInfo.name = group[0];
            shadowOf(app.getPackageManager()).addPermissionGroupInfo(groupInfo);
            for (int i = 1; i < group.length; i++) {
                PermissionInfo info = new PermissionInfo();
                info.name = group[i];
                info.group = group[0];
                // Marked dangerous and installed, as the platform's runtime permissions are.
                info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
                info.flags = PermissionInfo.FLAG_INSTALLED;
                shadowOf(app.getPackageManager()).addPermissionInfo(info);
            }
        }
    }

    /**
     * Installs an app that was granted every permission it requests, and stores it as the
     * service does on an install (package row and a notification setting per sensor).
     */
    public long install(String packageName, String label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Each install takes the next uid, so reinstalling a package gives it a new uid.
        info.applicationInfo.uid = nextUid++;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        // Every requested permission is flagged granted. A test revokes one afterwards by clearing
        // its flag.
        java.util.Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(app.getPackageManager()).installPackage(info);
        // Stores the package row; the id it returns is what event and alert take as packageId.
        return StorageUtils.addPackage(app, info.applicationInfo.uid, packageName);
    }

    /**
     * Stores one access of a sensor by a package; returns the event id.
     */
    public long event(long packageId, int sensor, long time, long duration, boolean foreground) {
        ContentValues values = new ContentValues();
        values.put("events_packageId", packageId);
        values.put("events_sensor", sensor);
        values.put("events_time", time);
        values.put("events_duration", duration);
        values.put("events_state", 1);
        // Stored as an integer column: 1 for foreground, 0 for background.
        values.put("events_isForeground", foreground ? 1 : 0);
        // The provider returns the new row's uri, and its trailing id is the event id that
        // trackPoint takes.
        return ContentUris.parseId(app.getContentResolver().insert(DashboardContract.Events.uri, values));
    }

    public void trackPoint(long eventId, double latitude, double longitude, long time) {
        ContentValues values = new ContentValues();
        values.put("trackPoints_eventId", eventId);
        values.put("trackPoints_latitude", latitude);
        values.put("trackPoints_longitude", longitude);
        values.put("trackPoints_time", time);
        // A track point belongs to an event through trackPoints_eventId.
        app.getContentResolver().insert(DashboardContract.TrackPoints.uri, values);
    }

    public void alert(int type, long packageId, String packageName, int sensor, int unusedDays, long time) {
        ContentValues values = new ContentValues();
        values.put("_alertType", type);
        values.put("alerts_packageId", packageId);
        values.put("alerts_packageName", packageName);
        values.put("alerts_sensorId", sensor);
        values.put("alerts_alertUnusedDays", unusedDays);
        values.put("alerts_alertTimestamp", time);
        // unusedDays is the count shown in the unused-permission text ("not used for 70 days");
        // the tests pass 0 for other alert types.
        app.getContentResolver().insert(DashboardContract.Alerts.uri, values);
    }

    /**
     * Starts a screen as the system does and lets its loaders and tasks finish.
     */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Loaders and background tasks deliver their results later, so the device settles before
        // the caller inspects the screen.
        settle();
        return activity;
    }

    /**
     * Lets the main thread, the background tasks and the loaders run for about a second.
     */
    public static void settle() {
        for (int i = 0; i < 25; i++) {
            // 25 rounds of 40 ms of looper time give one second of main-thread time. The 20 ms
            // real sleep in each round lets background threads run and post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of returning with work unfinished.
                throw new AssertionError(e);
            }
        }
        // A final idle runs anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The texts of the shown text views under a view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Views that are GONE or INVISIBLE end the walk, so no text under a hidden parent is
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Visits children in index order, depth first, with a view's own text before its
            // children's.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
