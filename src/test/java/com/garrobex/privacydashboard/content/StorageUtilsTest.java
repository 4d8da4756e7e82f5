/*
 * Exercises StorageUtils against the provider from start to finish. setUp builds a device and
 * installs one app that asks for camera, fine location and audio. Each test then writes through
 * StorageUtils and checks the rows with direct ContentResolver queries. The first test follows one
 * package through registration, a camera event, its settings and its alerts, in that order,
 * because later steps use the package id and event id that earlier calls return. The second test
 * shows syncPackages adding and removing rows to match the package manager, and dropping a cached
 * id whose row is gone.
 */
package com.garrobex.privacydashboard.content;

import static com.garrobex.privacydashboard.content.DataLayerRig.count;
import static com.garrobex.privacydashboard.content.DataLayerRig.firstLong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.garrobex.internal.app.PrivacyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The storage calls the service and the screens make, each reaching the provider through the
 * app's ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    private static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = DataLayerRig.device();
        resolver = app.getContentResolver();
        // Uid 10101 and this package name must match the values the tests pass to addPackage and
        // getPackageId. The three permissions are what give the package its three notification
        // setting rows.
        DataLayerRig.installApp(app, "com.example.alpha", 10101, CAMERA, FINE_LOCATION, RECORD_AUDIO);
    }

    @Test
    public void serviceAndScreenCallsStoreAndReadBack() {
        long alpha = StorageUtils.addPackage(app, 10101, "com.example.alpha");
        // Three lookups (by uid and name, by name alone, and through the query helper) must all
        // return the id that addPackage handed out.
        assertEquals(alpha, StorageUtils.getPackageId(app, 10101, "com.example.alpha"));
        assertEquals(alpha, StorageUtils.getPackageIdByName(app, "com.example.alpha"));
        assertEquals(alpha, StorageUtils.queryPackageId(app, "com.example.alpha"));
        // One notification setting per sensor the app asked for (location, microphone, camera).
        assertEquals(3, count(resolver, DashboardContract.NotfSettings.uri, "notfSettings_packageId=?",
                String.valueOf(alpha)));

        // The service stores a camera event with its payload and place, then its finish.
        long now = System.currentTimeMillis();
        PrivacyEvent start = new PrivacyEvent(5, 10101, "com.example.alpha", new PrivacyEvent.CameraPayload(0),
                new PrivacyEvent.Location(45.5017, -73.5673, now));
        start.time = now;
        start.isForeground = true;
        // storeEvent returns the new row's id. The start event carries a Location, which is what
        // adds the single track point counted further down.
        int eventId = StorageUtils.storeEvent(app, alpha, start);
        PrivacyEvent finish = new PrivacyEvent(5, 10101, "com.example.alpha", new PrivacyEvent.CameraPayload(2), null);
        finish.time = now;
        finish.state = 1;
        finish.duration = 4000;
        // finish is a fresh object, so loadEventId must fill finish.id from the stored start
        // event. updateEvent needs that id and reports one changed row.
        StorageUtils.loadEventId(app, finish);
        assertEquals(eventId, finish.id);
        assertEquals(1, StorageUtils.updateEvent(app, finish));
        // isForeground was set only on the start event and the finish leaves it unset, so true
        // here shows that the update did not overwrite the stored flag.
        assertTrue(StorageUtils.isEventForeground(app, (long) eventId));
        Cursor event = resolver.query(DashboardContract.EventsData.uri,
                new String[]{"eventsData_state", "eventsData_duration", "eventsData_data"}, "_id=?",
                new String[]{String.valueOf(eventId)}, null);
        assertEquals(1, event.getCount());
        event.moveToFirst();
        assertEquals(1, event.getInt(0));
        assertEquals(4000, event.getLong(1));
        // The data column now parses to the finish payload (type 2, not the start's 0), so the
        // update replaced the stored payload.
        assertEquals(2, StorageUtils.CameraPayloadParser.parseAll(event.getString(2)).get(0).type);
        event.close();
        assertEquals(1, count(resolver, DashboardContract.TrackPoints.uri, "trackPoints_eventId=?",
                String.valueOf(eventId)));
        // Last use of the camera is the event; the screens count unused days from it.
        assertEquals(now, StorageUtils.getLatestEventTime(app, alpha, 5));

        // Sensitivity, trust and notification state as the screens set and read them.
        assertEquals(1, StorageUtils.getSensorSensitivity(app, 5));
        // Sensitivity for sensor 5 reads 1 by default; writing 0 and reading it back checks that
        // the setter and getter share one store.
        StorageUtils.setSensorSensitivity(app, 5, 0);
        assertEquals(0, StorageUtils.getSensorSensitivity(app, 5));
        StorageUtils.setPackageTrustStatus(app, alpha, 1);
        assertEquals(1, StorageUtils.getPackageTrusted(app, alpha));
        assertTrue(StorageUtils.isPackageNotified(app, "com.example.alpha"));
        assertTrue(StorageUtils.isSensorNotified(app, 5));
        // Disabling every notification setting row of alpha by a direct update turns off both the
        // package check and the check for sensor 5, since alpha is the only app installed in this
        // test.
        ContentValues off = new ContentValues();
        off.put("notfSettings_enabled", 0);
        resolver.update(DashboardContract.NotfSettings.uri, off, "notfSettings_packageId=?",
                new String[]{String.valueOf(alpha)});
        assertFalse(StorageUtils.isPackageNotified(app, "com.example.alpha"));
        assertFalse(StorageUtils.isSensorNotified(app, 5));

        // Alerts: newest first by type, removed by type or all at once.
        StorageUtils.insertAlert(app, 1, alpha, "com.example.alpha", 5, 0, now - 1000);
        // Type 1 gets two alerts. The one at now must come back before the one a second older, so
        // queryAlerts orders newest first and the first row's sensor is 4.
        StorageUtils.insertAlert(app, 1, alpha, "com.example.alpha", 4, 0, now);
        StorageUtils.insertAlert(app, 3, alpha, "com.example.alpha", 5, 0, now);
        Cursor alerts = StorageUtils.queryAlerts(app, 1);
        assertEquals(2, alerts.getCount());
        alerts.moveToFirst();
        assertEquals(4, alerts.getInt(alerts.getColumnIndexOrThrow("alerts_sensorId")));
        alerts.close();
        // Only the single type-3 alert matches, so the delete reports 1. clearAlerts then removes
        // the two type-1 rows that are left.
        assertEquals(1, StorageUtils.deleteAlertsByType(app, 3));
        StorageUtils.clearAlerts(app);
        assertEquals(0, count(resolver, DashboardContract.Alerts.uri, null));
    }

    @Test
    public void syncPackagesFollowsInstalledAppsAndForgetsCachedIds() {
        DataLayerRig.installApp(app, "com.example.beta", 10102, CAMERA);
        // gamma asks for no permission, and beta asks only for camera, so beta gets exactly one
        // notification setting row.
        DataLayerRig.installApp(app, "com.example.gamma", 10103);
        StorageUtils.syncPackages(app);
        long alpha = StorageUtils.getPackageId(app, 10101, "com.example.alpha");
        long beta = StorageUtils.getPackageId(app, 10102, "com.example.beta");
        assertTrue(alpha > 0 && beta > 0);
        assertEquals(1, count(resolver, DashboardContract.NotfSettings.uri, "notfSettings_packageId=?",
                String.valueOf(beta)));

        // beta is uninstalled while nothing listens; alpha's row goes away under the cached id.
        shadowOf(app.getPackageManager()).deletePackage("com.example.beta");
        // Deleting alpha's row behind StorageUtils leaves any id cached for alpha pointing at
        // nothing. Meanwhile beta still has its row but no longer has an installed app.
        resolver.delete(DashboardContract.Packages.uri, "_id=?", new String[]{String.valueOf(alpha)});
        StorageUtils.syncPackages(app);

        // -1 is what getPackageId returns for a package with no row, and beta's notification
        // settings rows are removed along with it.
        assertEquals(-1, StorageUtils.getPackageId(app, 10102, "com.example.beta"));
        assertEquals(0, count(resolver, DashboardContract.NotfSettings.uri, "notfSettings_packageId=?",
                String.valueOf(beta)));
        // syncPackages re-adds alpha under a new id, and the lookup must return that id from the
        // provider rather than the stale cached one.
        long alphaAgain = StorageUtils.getPackageId(app, 10101, "com.example.alpha");
        assertTrue(alphaAgain != alpha);
        assertEquals(alphaAgain, firstLong(resolver, DashboardContract.Packages.uri, "_id",
                "packages_packageName=?", "com.example.alpha"));
    }
}
