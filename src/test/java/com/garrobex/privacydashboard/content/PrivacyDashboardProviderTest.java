/*
 * Robolectric tests of PrivacyDashboardProvider, reached through the ContentResolver and
 * StorageUtils. They cover table reads and writes, read-only views, batches with back-references,
 * the call() methods for metrics and vacuum, track-point merging, cascades on package removal,
 * legacy migration, bulk-insert atomicity and low-storage broadcasts. Each test starts from
 * DataLayerRig.device(), which resets cached ids so the provider opens its database fresh.
 * metrics() wraps getDatabaseMetrics, whose Bundle holds per-table row counts and page statistics.
 */
package com.garrobex.privacydashboard.content;

import static com.garrobex.privacydashboard.content.DataLayerRig.count;
import static com.garrobex.privacydashboard.content.DataLayerRig.firstLong;
import static com.garrobex.privacydashboard.content.DataLayerRig.insertEvent;
import static com.garrobex.privacydashboard.content.DataLayerRig.insertPackage;
import static com.garrobex.privacydashboard.content.DataLayerRig.insertTrackPoint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.internal.app.PrivacyEvent;
import com.garrobex.privacydashboard.DtekUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The provider declared in the manifest, reached through the app's ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyDashboardProviderTest {
    /**
     * Preferences file name where the provider keeps sql_key.
     */
    private static final String PREFS = "com.garrobex.privacydashboard.PREFERENCES";
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = DataLayerRig.device();
        resolver = app.getContentResolver();
    }

    @Test
    public void providerServesQueriesWritesBatchesAndCalls() throws Exception {
        // The first call comes from the main thread while the database is still being opened.
        assertEquals(0, count(resolver, DashboardContract.Packages.uri, null));

        long alpha = insertPackage(resolver, 10101, "com.example.alpha");
        long beta = insertPackage(resolver, 10102, "com.example.beta");
        long camera = insertEvent(resolver, alpha, 5, 1_700_000_000_000L);
        ContentValues data = new ContentValues();
        data.put("data_eventId", camera);
        data.put("data_data", "[{\"type\":2}]");
        assertNotNull(resolver.insert(DashboardContract.Data.uri, data));

        // The EventsData view joins an event with its package and payload, so one row by event id
        // gives both the package name and the data.
        Cursor row = resolver.query(DashboardContract.EventsData.uri,
                new String[]{"eventsData_packageName", "eventsData_data"}, "_id=?",
                new String[]{String.valueOf(camera)}, null);
        assertTrue(row.moveToFirst());
        assertEquals("com.example.alpha", row.getString(0));
        assertEquals("[{\"type\":2}]", row.getString(1));
        row.close();

        ContentValues state = new ContentValues();
        state.put("events_state", 2);
        assertEquals(1, resolver.update(DashboardContract.Events.uri, state, "_id=?",
                new String[]{String.valueOf(camera)}));
        // Views are read-only.
        assertEquals(0, resolver.update(DashboardContract.SensorStats.uri, state, null, null));
        // Inserting into a view returns null rather than throwing.
        assertNull(resolver.insert(DashboardContract.EventsData.uri, state));

        // A batch as EventBatcher builds it: the payload and the track point refer back to the
        // event inserted in the same batch.
        PrivacyEvent contacts = new PrivacyEvent(2, 10102, "com.example.beta",
                new PrivacyEvent.ContactsPayload(1, 0, "Ann"),
                new PrivacyEvent.Location(43.6532, -79.3832, 1_700_000_100_000L));
        contacts.time = 1_700_000_100_000L;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        StorageUtils.addEventInsertOperations(ops, beta, contacts);
        ContentProviderResult[] results = StorageUtils.applyOperations(app, ops);
        assertEquals(3, results.length);
        // The event insert is the batch's first operation, so results[0] carries its URI; the
        // other two results are the data and track-point rows that point back to it.
        long batchEvent = ContentUris.parseId(results[0].uri);
        assertEquals(batchEvent, firstLong(resolver, DashboardContract.Data.uri, "data_eventId",
                "data_data LIKE '%Ann%'"));
        assertEquals(batchEvent, firstLong(resolver, DashboardContract.TrackPoints.uri, "trackPoints_eventId", null));

        // The camera event's data row goes with it, so data drops from 2 to 1, leaving only the
        // batch event's payload and point.
        assertEquals(1, resolver.delete(DashboardContract.Events.uri, "_id=?",
                new String[]{String.valueOf(camera)}));
        Bundle metrics = resolver.call(DashboardContract.BASE_URI, "getDatabaseMetrics", null, null);
        assertEquals(2, metrics.getLong("packages"));
        assertEquals(1, metrics.getLong("events"));
        assertEquals(1, metrics.getLong("data"));
        assertEquals(1, metrics.getLong("trackpoints"));
        assertTrue(metrics.getLong("totalPageCount") > 0);

        // The database and its key live in device-protected storage: the key as 128 characters of
        // AES output, and the size the settings screen shows is that file's.
        Context protectedContext = app.createDeviceProtectedStorageContext();
        // Looked up through the device-protected context, where the provider creates dtek1.db.
        File database = protectedContext.getDatabasePath("dtek1.db");
        assertTrue(database.exists());
        assertEquals(database.length(), StorageUtils.getDatabaseSize(app));
        assertEquals(128, protectedContext.getSharedPreferences(PREFS, 0).getString("sql_key", "").length());
    }

    @Test
    public void repeatedTrackPointIsCountedNotStoredTwice() {
        long pkg = insertPackage(resolver, 10101, "com.example.alpha");
        long event = insertEvent(resolver, pkg, 1, 1_700_000_000_000L);

        Uri first = insertTrackPoint(resolver, event, 43.65321234, -79.38321234, 1_700_000_000_100L);
        // Equal after truncation to 6 decimals and to the second: the same point.
        Uri again = insertTrackPoint(resolver, event, 43.65321299, -79.38321299, 1_700_000_000_900L);
        // The same URI back means the second insert matched the stored point instead of adding a
        // row.
        assertEquals(first, again);
        // An incoming count adds to the stored one (as EventBatcher's combined points do).
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Adds 3 to the stored count: 1 from the first insert plus 1 from the repeat gives 2, and
        // 2 + 3 gives the 5 checked below.
        StorageUtils.addTrackPointCountOperation(event, ops, 43.653212, -79.383212, 1_700_000_000_000L, 3);
        StorageUtils.applyOperations(app, ops);
        // Another second, another point; (0, 0) is no fix and is not stored.
        insertTrackPoint(resolver, event, 43.653212, -79.383212, 1_700_000_001_000L);
        // StorageUtils refuses (0, 0) and returns null.
        assertNull(StorageUtils.insertTrackPoint(app, event, 0, 0, 1_700_000_002_000L));

        Cursor points = resolver.query(DashboardContract.TrackPoints.uri,
                new String[]{"trackPoints_latitude", "trackPoints_longitude", "trackPoints_time", "trackPoints_count"},
                null, null, "trackPoints_time");
        // Two rows: the merged point with count 5, and the one a second later with count 1.
        assertEquals(2, points.getCount());
        points.moveToFirst();
        // Stored truncated: 43.65321234 becomes 43.653212, and time 1_700_000_000_100 becomes
        // 1_700_000_000_000.
        assertEquals(43.653212, points.getDouble(0), 0);
        assertEquals(-79.383212, points.getDouble(1), 0);
        assertEquals(1_700_000_000_000L, points.getLong(2));
        assertEquals(5, points.getLong(3));
        points.moveToNext();
        assertEquals(1, points.getLong(3));
        points.close();
    }

    @Test
    public void deletingPackageCascadesToAllItsRows() {
        long alpha = insertPackage(resolver, 10101, "com.example.alpha");
        long beta = insertPackage(resolver, 10102, "com.example.beta");
        for (long pkg : new long[]{alpha, beta}) {
            // Adding the package id gives the two events different times.
            long event = insertEvent(resolver, pkg, 5, 1_700_000_000_000L + pkg);
            StorageUtils.storeData(app, event, "[{\"type\":0}]");
            StorageUtils.insertTrackPoint(app, event, 1.5, 2.5, 1_700_000_000_000L);
            ContentValues setting = new ContentValues();
            setting.put("notfSettings_packageId", pkg);
            setting.put("notfSettings_sensor", 5);
            setting.put("notfSettings_enabled", 1);
            resolver.insert(DashboardContract.NotfSettings.uri, setting);
            StorageUtils.insertCleanedEventsTime(app, pkg, 5, 1_600_000_000_000L);
            StorageUtils.insertAlert(app, 1, pkg, pkg == alpha ? "com.example.alpha" : "com.example.beta", 5, 0,
                    1_700_000_000_000L);
        }

        // removePackage returns 1 here; every row that depends on alpha goes with it, leaving
        // beta's single row in each table.
        assertEquals(1, StorageUtils.removePackage(app, 10101, "com.example.alpha"));

        Bundle metrics = resolver.call(DashboardContract.BASE_URI, "getDatabaseMetrics", null, null);
        assertEquals(1, metrics.getLong("packages"));
        assertEquals(1, metrics.getLong("events"));
        assertEquals(1, metrics.getLong("data"));
        assertEquals(1, metrics.getLong("trackpoints"));
        assertEquals(1, metrics.getLong("notifications"));
        assertEquals(1, count(resolver, DashboardContract.CleanedEventsTime.uri, null));
        assertEquals(1, count(resolver, DashboardContract.Alerts.uri, null));
        assertEquals(1, count(resolver, DashboardContract.EventsData.uri, "eventsData_packageName=?", "com.example.beta"));
    }

    @Test
    public void vacuumCallsReleaseFreePagesOnlyPastAQuarter() {
        long pkg = insertPackage(resolver, 10101, "com.example.alpha");
        long event = insertEvent(resolver, pkg, 3, 1_700_000_000_000L);
        // A hundred 4000-character payloads fill enough pages that deleting rows frees a
        // measurable share of them.
        String payload = new String(new char[4000]).replace('\0', 'x');
        for (int i = 0; i < 100; i++) {
            StorageUtils.storeData(app, event, payload);
        }
        // About 10 % of the pages freed: below the threshold, nothing is released.
        resolver.delete(DashboardContract.Data.uri, "rowid<=10", null);
        Bundle before = metrics();
        assertTrue(before.getLong("freeListCount") > 0);
        // incrementalVacuum returns no Bundle, and with free pages under a quarter the free-list
        // count stays the same.
        assertNull(resolver.call(DashboardContract.BASE_URI, "incrementalVacuum", null, null));
        assertEquals(before.getLong("freeListCount"), metrics().getLong("freeListCount"));

        // Most pages freed: an incremental vacuum gives them back to the file system.
        resolver.delete(DashboardContract.Data.uri, "rowid<=90", null);
        // Precondition for the second vacuum: free pages are now at least a quarter of all pages.
        assertTrue(metrics().getLong("freeListCount") * 4 >= metrics().getLong("totalPageCount"));
        resolver.call(DashboardContract.BASE_URI, "incrementalVacuum", null, null);
        Bundle after = metrics();
        assertEquals(0, after.getLong("freeListCount"));
        // Freed pages were returned, so the file is smaller than before the first deletion.
        assertTrue(after.getLong("totalPageCount") < before.getLong("totalPageCount"));

        resolver.delete(DashboardContract.Data.uri, "rowid<=95", null);
        // forceVacuum compacts whatever the free share; deleting rows up to 95 leaves 5 of the 100
        // payloads.
        assertNull(resolver.call(DashboardContract.BASE_URI, "forceVacuum", null, null));
        assertEquals(0, metrics().getLong("freeListCount"));
        assertEquals(5, metrics().getLong("data"));
        // Through call(), getDatabaseSize returns no Bundle; the size is checked through
        // StorageUtils.getDatabaseSize instead.
        assertNull(resolver.call(DashboardContract.BASE_URI, "getDatabaseSize", null, null));
    }

    @Test
    public void legacyDatabaseIsMigratedOnFirstOpen() {
        // The previous version left its database in the protected storage.
        Context protectedContext = DtekUtils.getProtectedContext(app);
        File legacy = protectedContext.getDatabasePath("privacydashboard_encrypted2.db");
        legacy.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase old =
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(legacy, null);
        old.execSQL("CREATE TABLE packages(_id INTEGER PRIMARY KEY, packages_uid INTEGER,"
                + " packages_packageName TEXT)");
        old.execSQL("CREATE TABLE notfSettings(notfSettings_packageId INTEGER, notfSettings_sensor INTEGER,"
                + " notfSettings_enabled INTEGER)");
        // Two packages, ids 7 and 9; alpha has settings (sensor 5, 0) and (sensor 1, 3), beta has
        // (sensor 4, 1).
        old.execSQL("INSERT INTO packages VALUES (7, 10107, 'com.example.alpha'), (9, 10109, 'com.example.beta')");
        old.execSQL("INSERT INTO notfSettings VALUES (7, 5, 0), (7, 1, 3), (9, 4, 1)");
        old.close();
        // An empty privacydashboard.db as well, which the migration must also remove.
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                protectedContext.getDatabasePath("privacydashboard.db"), null).close();

        // The first query opens the provider's database, which carries out the migration.
        Cursor packages = resolver.query(DashboardContract.Packages.uri, null, null, null, "_id");
        assertEquals(2, packages.getCount());
        packages.moveToFirst();
        assertEquals(7, packages.getLong(packages.getColumnIndexOrThrow("_id")));
        assertEquals(10107, packages.getInt(packages.getColumnIndexOrThrow("packages_uid")));
        assertEquals("com.example.alpha", packages.getString(packages.getColumnIndexOrThrow("packages_packageName")));
        // packagesTrusted, absent from the legacy schema, comes out as 0.
        assertEquals(0, packages.getInt(packages.getColumnIndexOrThrow("packages_packageTrusted")));
        packages.close();
        // Alpha's legacy value 3 for sensor 1 appears in this view as the notf value, keyed by the
        // package _id 7.
        assertEquals(3, firstLong(resolver, DashboardContract.SensorNotificationsSettings.uri,
                "sensorNotificationsSettings_notf", "_id=7 AND sensorNotificationsSettings_sensor=1"));
        // Alpha has a nonzero setting (sensor 1, value 3) next to a zero one and counts as
        // notified.
        assertTrue(StorageUtils.isPackageNotified(app, "com.example.alpha"));
        assertEquals(0, firstLong(resolver, DashboardContract.NotfSettings.uri, "notfSettings_enabled",
                "notfSettings_packageId=7 AND notfSettings_sensor=5"));
        // All three legacy settings rows are carried over.
        assertEquals(3, count(resolver, DashboardContract.NotfSettings.uri, null));
        // Both legacy files are gone after the copy.
        assertFalse(legacy.exists());
        assertFalse(protectedContext.getDatabasePath("privacydashboard.db").exists());
    }

    @Test
    public void bulkInsertWithAFailingRowReportsNothingInserted() {
        long pkg = insertPackage(resolver, 10101, "com.example.alpha");
        ContentValues event = new ContentValues();
        event.put("events_packageId", pkg);
        event.put("events_sensor", 5);
        // Copied so the second row differs only in its package id, which no package row has.
        ContentValues unknownPackage = new ContentValues(event);
        unknownPackage.put("events_packageId", pkg + 1);

        // The second row breaks the foreign key, so the first is rolled back with it.
        assertEquals(0, resolver.bulkInsert(DashboardContract.Events.uri,
                new ContentValues[]{event, unknownPackage}));
        // bulkInsert reports 0, and no row from the batch stays in the table.
        assertEquals(0, count(resolver, DashboardContract.Events.uri, null));
    }

    @Test
    public void fullDiskBroadcastsLowStorage() {
        long pkg = insertPackage(resolver, 10101, "com.example.alpha");
        // The disk fills up: the database may grow no further.
        PrivacyDashboardProvider provider = (PrivacyDashboardProvider) resolver
                .acquireContentProviderClient(DashboardContract.BASE_URI).getLocalContentProvider();
        DashboardDatabaseHelper helper = ReflectionHelpers.getField(provider, "databaseHelper");
        // Caps the database at its current page count, so any write that needs a new page fails as
        // if the disk were full.
        helper.getWritableDb().rawExecSQL("PRAGMA max_page_count=" + metrics().getLong("totalPageCount"));

        ContentValues name = new ContentValues();
        // A 20000-character name cannot fit without new pages; update reports 0 rows instead of
        // throwing.
        name.put("packages_packageName", new String(new char[20000]).replace('\0', 'x'));
        assertEquals(0, resolver.update(DashboardContract.Packages.uri, name, "_id=?",
                new String[]{String.valueOf(pkg)}));
        ContentValues setting = new ContentValues();
        setting.put("notfSettings_packageId", pkg);
        setting.put("notfSettings_sensor", 5);
        setting.put("notfSettings_install_timestamp", new String(new char[20000]).replace('\0', 'x'));
        // The insert fails for the same reason and returns null.
        assertNull(resolver.insert(DashboardContract.NotfSettings.uri, setting));

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // One LOW_STORAGE broadcast per failed write: the update and the insert give two.
        assertEquals(2, broadcasts.size());
        for (Intent intent : broadcasts) {
            assertEquals("com.garrobex.privacydashboard.NotificationManager.LOW_STORAGE_INTENT_ACTION",
                    intent.getAction());
        }
        // What was stored stays readable.
        assertEquals(pkg, StorageUtils.getPackageIdByName(app, "com.example.alpha"));
    }

    /**
     * A fresh call each time, because each Bundle is a snapshot taken when it was returned.
     */
    private Bundle metrics() {
        return resolver.call(DashboardContract.BASE_URI, "getDatabaseMetrics", null, null);
    }
}
