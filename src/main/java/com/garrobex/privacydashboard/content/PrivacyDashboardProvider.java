package com.garrobex.privacydashboard.content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.privacydashboard.DtekUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDoneException;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteFullException;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Provides access to the underlying database using a query interface. Since the
 * query requests are eventually handled by an underlying SQLite database, the
 * UriMatcher is established to simply match the table names of the database.
 * Track point inserts get special processing: a track point identical to an
 * existing one only increases the count of the existing record.
 */
public class PrivacyDashboardProvider extends ContentProvider implements DatabaseInitializeTask.ResultListener {

    /**
     * Match codes 0 to 17 must stay in step with the switch in getTableName. A path registered
     * here without a matching case there resolves to no table.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Guards databaseHelper. awaitDatabase waits on this lock and onResult notifies it.
     */
    private final Object initLock = new Object();
    /**
     * Compiled lazily by prepareStatements and shared by every call. findTrackPointStatement also
     * serves as the lock for the whole find-then-insert-or-update sequence.
     */
    private SQLiteStatement findTrackPointStatement, trackPointCountStatement,
            insertTrackPointStatement, updateTrackPointStatement;
    private DashboardDatabaseHelper databaseHelper;

    static {
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/packages/", 0);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/events/", 1);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/eventsData/", 2);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/data/", 3);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/trackPoints/", 4);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/sensorStats/", 5);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/packageStats/", 6);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/notfSettings/", 7);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/packageNotfOverview/", 8);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/enabledNotifications/", 9);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/sensorNotfOverview/", 10);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/sensorNotificationsSettings/", 11);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/notfOverview/", 12);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/LatestEventsData/", 13);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/CleanedEventsTime/", 14);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/alerts/", 15);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/notfSensitiveSettings/", 16);
        URI_MATCHER.addURI("com.garrobex.privacydashboard", "query/PermissionUsageData/", 17);
    }

    /**
     * Runs every operation inside one write transaction. The operations call back into insert,
     * update and delete on this provider, and the transactions opened there nest inside this one.
     * An exception from any operation skips setTransactionSuccessful, so the whole batch is rolled
     * back.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        awaitDatabase();
        SQLiteDatabase db = databaseHelper.getWritableDb();
        db.beginTransaction();
        try {
            int size = operations.size();
            ContentProviderResult[] results = new ContentProviderResult[size];
            for (int i = 0; i < size; i++) {
                ContentProviderOperation operation = operations.get(i);
                // The results array is passed in so a later operation can take back-references to
                // earlier results.
                results[i] = operation.apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The returned count includes track points merged into an existing record. Only the URI passed
     * in is notified, not the URIs registered for the table.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        awaitDatabase();
        List<Long> rowIds = insertRows(uri, values);
        if (rowIds.isEmpty()) {
            DtekUtils.logDebug("DTEKContentProvider", "no changes from bulkInsert", Log.VERBOSE);
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowIds.size();
    }

    /**
     * Unknown methods return null. Both vacuum methods also return null, so only
     * getDatabaseMetrics yields a bundle.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        awaitDatabase();
        if ("getDatabaseMetrics".equals(method)) {
            return getDatabaseMetrics();
        } else if ("forceVacuum".equals(method)) {
            return vacuumDatabase();
        } else if ("incrementalVacuum".equals(method)) {
            return incrementalVacuum();
        } else {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        awaitDatabase();
        try {
            // Writes only reach tables listed in tableUriMap. Any other URI returns 0 without
            // touching the database.
            String tableName = getTableName(uri, false);
            if (tableName != null) {
                int count = databaseHelper.getWritableDb().delete(
                        tableName, selection, selectionArgs);
                if (count > 0) {
                    notifyTableChanged(tableName);
                }
                return count;
            }
        } catch (SQLiteException e) {
            DtekUtils.logError("DTEKContentProvider", "Exception in delete", e);
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns null unless exactly one row ID came back.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        awaitDatabase();
        List<Long> rowIds = insertRows(uri, values);
        if (rowIds.size() != 1) {
            DtekUtils.logDebug("DTEKContentProvider", rowIds.size() + " changes from insert", Log.VERBOSE);
            return null;
        } else {
            // Cannot be null here, because insertRows only returns IDs when getTableName(uri,
            // false) found a table.
            String tableName = getTableName(uri, false);
            notifyRowChanged(tableName, rowIds.get(0));
            return ContentUris.withAppendedId(uri, rowIds.get(0));
        }
    }

    /**
     * Returns before the database is open. DatabaseInitializeTask reports to onResult, and every
     * entry point calls awaitDatabase before touching databaseHelper.
     */
    @Override
    public boolean onCreate() {
        DatabaseInitializeTask initTask = new DatabaseInitializeTask(this);
        initTask.execute(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        awaitDatabase();
        try {
            // Reads may target any matched table, even one without registered notification URIs.
            String tableName = getTableName(uri, true);
            if (tableName != null) {
                Cursor cursor = databaseHelper.getReadableDb().query(tableName, projection,
                        selection, selectionArgs, null, null, sortOrder);
                // The cursor watches the requesting URI, so a notifyChange on that same URI (as
                // bulkInsert sends) reaches it.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                return cursor;
            }
        } catch (SQLiteException e) {
            DtekUtils.logError("DTEKContentProvider", "Exception in query", e);
        }
        return null;
    }

    @Override
    public void onResult(DashboardDatabaseHelper databaseHelper) {
        synchronized (initLock) {
            this.databaseHelper = databaseHelper;
            initLock.notifyAll();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        awaitDatabase();
        try {
            // Same table restriction as delete: only tables in tableUriMap can be updated.
            String tableName = getTableName(uri, false);
            if (tableName != null) {
                int count = databaseHelper.getWritableDb().update(
                        tableName, values, selection, selectionArgs);
                if (count > 0) {
                    notifyTableChanged(tableName);
                }
                return count;
            }
        } catch (SQLiteFullException e) {
            notifyLowStorage();
        } catch (SQLiteException e) {
            DtekUtils.logError("DTEKContentProvider", "Exception in update", e);
            return 0;
        }
        return 0;
    }

    /**
     * Insert (or retrieve if existing) the row ID for a relevant track point.
     * The track point will not be inserted if there already exists one
     * with the same event ID, latitude, longitude, and time. If an existing
     * record is found, its count is increased by the count in the ContentValues
     * (or by 1 if the set does not contain a count column).
     *
     * @param db The database to insert into
     * @param trackPoint The {@link android.content.ContentValues} containing
     *                   the track point record
     * @return The row id of the track point (negative if it has not been recorded)
     */
    private long insertTrackPoint(SQLiteDatabase db, ContentValues trackPoint) {
        // The statements are compiled against the first database passed in and reused on later
        // calls.
        prepareStatements(db);
        long id = -1;
        long eventId = trackPoint.getAsLong("trackPoints_eventId");
        // Values are normalized before both the lookup and the insert. The lookup compares with
        // exact equality, so a new point only matches a stored one if both went through the same
        // normalization.
        double latitude = StorageUtils.normalize(trackPoint.getAsDouble(
                "trackPoints_latitude"));
        double longitude = StorageUtils.normalize(trackPoint.getAsDouble(
                "trackPoints_longitude"));
        long time = StorageUtils.normalizeLong(trackPoint.getAsLong("trackPoints_time"));
        // Example: an existing count of 3 plus an incoming count of 2 is stored as 5. Without a
        // count column it becomes 4.
        long count = 1;
        if (trackPoint.containsKey("trackPoints_count")) {
            count = trackPoint.getAsLong("trackPoints_count");
        }
        long currentCount = 0;
        // Holding the lock from lookup to write keeps two threads from both missing a match and
        // inserting the same point twice, and keeps bindings on the shared statements from
        // interleaving.
        synchronized (findTrackPointStatement) {
            findTrackPointStatement.clearBindings();
            findTrackPointStatement.bindLong(1, eventId);
            findTrackPointStatement.bindDouble(2, latitude);
            findTrackPointStatement.bindDouble(3, longitude);
            findTrackPointStatement.bindLong(4, time);

            try {
                // simpleQueryForLong throws SQLiteDoneException when no row matches, leaving id at
                // -1. If the count read throws instead, id is kept and currentCount stays 0, so
                // the update writes only the incoming count.
                id = findTrackPointStatement.simpleQueryForLong();
                trackPointCountStatement.clearBindings();
                trackPointCountStatement.bindLong(1, id);
                currentCount = trackPointCountStatement.simpleQueryForLong();
            } catch (SQLiteDoneException e) {
                // No matching track point (or count) was found
            }

            if (id == -1) {
                insertTrackPointStatement.clearBindings();
                insertTrackPointStatement.bindLong(1, eventId);
                insertTrackPointStatement.bindDouble(2, latitude);
                insertTrackPointStatement.bindDouble(3, longitude);
                insertTrackPointStatement.bindLong(4, time);
                insertTrackPointStatement.bindLong(5, count);
                id = insertTrackPointStatement.executeInsert();
            } else {
                updateTrackPointStatement.clearBindings();
                updateTrackPointStatement.bindLong(1, count + currentCount);
                updateTrackPointStatement.bindLong(2, id);
                updateTrackPointStatement.executeUpdateDelete();
            }
        }
        return id;
    }

    /**
     * Prepare pre-compiled statements used by {@link #insertTrackPoint(SQLiteDatabase, ContentValues)}.
     *
     * @param db The {@link net.sqlcipher.database.SQLiteDatabase} to use
     *           in preparing the statement
     */
    private void prepareStatements(SQLiteDatabase db) {
        if (findTrackPointStatement == null) {
            // With LIMIT 1, only the first matching row is found and incremented when duplicates
            // exist.
            findTrackPointStatement = db.compileStatement("SELECT rowid AS rowid FROM trackPoints WHERE "
                    + "trackPoints_eventId=? AND trackPoints_latitude=? AND trackPoints_longitude=? AND "
                    + "trackPoints_time=? LIMIT 1");
        }
        if (trackPointCountStatement == null) {
            trackPointCountStatement = db.compileStatement(
                    "SELECT trackPoints_count FROM trackPoints WHERE rowid=?");
        }
        if (insertTrackPointStatement == null) {
            insertTrackPointStatement = db
                    .compileStatement("INSERT INTO trackPoints (trackPoints_eventId,"
                            + "trackPoints_latitude,trackPoints_longitude,trackPoints_time,"
                            + "trackPoints_count) VALUES (?,?,?,?,?)");
        }
        if (updateTrackPointStatement == null) {
            updateTrackPointStatement = db.compileStatement(
                    "UPDATE trackPoints SET trackPoints_count=? WHERE rowid=?");
        }
    }

    /**
     * Insert a set of rows into the database indicated by the URI specified.
     *
     * @param uri    The {@link android.net.Uri} representing the rows to insert
     * @param values The {@link android.content.ContentValues} for rows to insert
     * @return A List of row IDs for each inserted row (the values will be -1 if they could not be
     * inserted, creating an empty list if nothing can be inserted)
     */
    private List<Long> insertRows(Uri uri, ContentValues... values) {
        List<Long> rowIds = new ArrayList<>();
        if (values != null) {
            try {
                String tableName = getTableName(uri, false);
                if (tableName != null) {
                    SQLiteDatabase db = databaseHelper.getWritableDb();

                    try {
                        // All rows of one call commit together. Inside applyBatch this transaction
                        // nests in the batch transaction.
                        db.beginTransaction();
                        for (ContentValues row : values) {
                            long id;
                            // Track points take the merge path. Other tables use insertOrThrow, so
                            // a failing row throws and the catch below ends the whole call.
                            if ("trackPoints".equals(tableName)) {
                                id = insertTrackPoint(db, row);
                            } else {
                                id = db.insertOrThrow(tableName, null, row);
                            }
                            rowIds.add(id);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } catch (SQLiteFullException e) {
                // A full disk broadcasts the low-storage intent instead of logging the error.
                // The rows added before the failure were rolled back with the transaction.
                rowIds.clear();
                notifyLowStorage();
            } catch (SQLiteException e) {
                rowIds.clear();
                DtekUtils.logError("DTEKContentProvider", "Exception in insertHelper", e);
            }
        }
        return rowIds;
    }

    /**
     * Determine the table name from the URI (and verify that it is a supported table)
     *
     * @param uri          The URI to extract the table name from
     * @param returnSystem {@code true} returns any matched table name, {@code false} only returns
     *                     table names that have notification URIs registered
     * @return The table name as provided in the URI
     */
    private String getTableName(Uri uri, boolean returnSystem) {
        // Returns null for an unmatched URI. When returnSystem is false, it also returns null for
        // a table without an entry in tableUriMap.
        String tableName;
        switch (URI_MATCHER.match(uri)) {
            case 0:
                tableName = "packages";
                break;
            case 1:
                tableName = "events";
                break;
            case 2:
                tableName = "eventsData";
                break;
            case 3:
                tableName = "data";
                break;
            case 4:
                tableName = "trackPoints";
                break;
            case 5:
                tableName = "sensorStats";
                break;
            case 6:
                tableName = "packageStats";
                break;
            case 7:
                tableName = "notfSettings";
                break;
            case 8:
                tableName = "packageNotfOverview";
                break;
            case 9:
                tableName = "enabledNotifications";
                break;
            case 10:
                tableName = "sensorNotfOverview";
                break;
            case 11:
                tableName = "sensorNotificationsSettings";
                break;
            case 12:
                tableName = "notfOverview";
                break;
            case 13:
                tableName = "LatestEventsData";
                break;
            case 14:
                tableName = "CleanedEventsTime";
                break;
            case 15:
                tableName = "alerts";
                break;
            case 16:
                tableName = "notfSensitiveSettings";
                break;
            case 17:
                tableName = "PermissionUsageData";
                break;
            default:
                return null;
        }
        if (returnSystem) {
            // System has access to all the tables
            return tableName;
        } else if (DashboardDatabaseHelper.tableUriMap.containsKey(tableName)) {
            // Verify that we only support accessing the tables we listed
            return tableName;
        } else {
            return null;
        }
    }

    /**
     * Retrieve the database statistics.
     *
     * @return A {@link android.os.Bundle} containing database metrics.
     */
    private Bundle getDatabaseMetrics() {
        // Nothing is put until all seven queries succeed, so the bundle holds either every key or
        // none. Bundle.getLong on a missing key returns 0.
        Bundle result = new Bundle();
        try {
            SQLiteDatabase db = databaseHelper.getReadableDb();
            long totalPageCount = DatabaseUtils.longForQuery(db, "PRAGMA page_count", null);
            long freeListCount = DatabaseUtils.longForQuery(db, "PRAGMA freelist_count", null);
            long totalEvents = DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM events",
                    null);
            long totalData = DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM data",
                    null);
            long totalTrackPoints = DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM trackPoints",
                    null);
            long totalPackages = DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM packages",
                    null);
            long totalNotifications = DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM notfSettings",
                    null);

            result.putLong("totalPageCount", totalPageCount);
            result.putLong("freeListCount", freeListCount);
            result.putLong("events", totalEvents);
            result.putLong("data", totalData);
            result.putLong("trackpoints", totalTrackPoints);
            result.putLong("packages", totalPackages);
            result.putLong("notifications", totalNotifications);
        } catch (SQLiteException e) {
            DtekUtils.logError("DTEKContentProvider", "Exception in getDatabaseMetrics", e);
        }
        return result;
    }

    /**
     * Force the entire database to be vacuumed (this is a very expensive operation).
     *
     * @return A null bundle.
     */
    private Bundle vacuumDatabase() {
        try {
            SQLiteDatabase db = databaseHelper.getWritableDb();
            // VACUUM rewrites the whole database file. Failures are only logged.
            db.execSQL("VACUUM");
        } catch (SQLException e) {
            DtekUtils.logError("DTEKContentProvider", "Exception in vacuumDatabase", e);
        }
        return null;
    }

    /**
     * Initiate an incremental vacuum if at least 25% of the database pages are completely
     * empty (which may have resulted from a cleanup).
     *
     * @return A null bundle.
     */
    private Bundle incrementalVacuum() {
        try {
            SQLiteDatabase db = databaseHelper.getWritableDb();
            long totalPageCount = DatabaseUtils.longForQuery(db, "PRAGMA page_count", null);
            long freeListCount = DatabaseUtils.longForQuery(db, "PRAGMA freelist_count", null);
            // Example: 1,000 total pages with 250 free gives 0.25 and triggers a vacuum, while 249
            // free does not. If page_count is 0, 0/0f is NaN, the comparison is false, and nothing
            // runs.
            float percentFree = freeListCount / (float) totalPageCount;
            if (percentFree >= .25f) {
                DtekUtils.logDebug("DTEKContentProvider", "incremental vacuum triggered", 1);
                // SQLite only releases pages with incremental_vacuum when the database's
                // auto_vacuum mode is incremental. Otherwise this does nothing.
                db.rawExecSQL("PRAGMA incremental_vacuum"); // Vacuum with no args will do as much work as possible
            }
        } catch (SQLException e) {
            DtekUtils.logError("DTEKContentProvider", "Exception in vacuumDatabase", e);
        }
        return null;
    }

    /**
     * Broadcast that the storage on the device is low and records could not be written.
     */
    private void notifyLowStorage() {
        Intent lowStorageIntent = new Intent("com.garrobex.privacydashboard.NotificationManager.LOW_STORAGE_INTENT_ACTION");
        getContext().sendBroadcast(lowStorageIntent);
    }

    /**
     * Notify the URIs for any queries to the specified table that may have been affected by a table
     * wide change.
     *
     * @param changedTable The table that was changed
     */
    private void notifyTableChanged(String changedTable) {
        HashSet<Uri> notifyUris = DashboardDatabaseHelper.tableUriMap.get(changedTable);

        // A table without registered URIs gets no notification at all.
        if (notifyUris == null || notifyUris.isEmpty()) {
            // No URIs are associated with this table
            return;
        }

        ContentResolver cr = getContext().getContentResolver();
        for (Uri uri : notifyUris) {
            cr.notifyChange(uri, null);
        }
    }

    /**
     * Notify the URIs for any queries to the specified table that may have been affected by a row
     * wide change.
     *
     * @param changedTable The table that was changed
     * @param changedRowId The rowID that was changed in the table
     */
    private void notifyRowChanged(String changedTable, long changedRowId) {
        HashSet<Uri> notifyUris = DashboardDatabaseHelper.tableUriMap.get(changedTable);

        if (notifyUris == null || notifyUris.isEmpty()) {
            // No URIs are associated with this table
            return;
        }

        ContentResolver cr = getContext().getContentResolver();
        for (Uri uri : notifyUris) {
            // Example: a registered URI ending in "events" and row 42 notify the same URI with
            // "/42" appended.
            cr.notifyChange(uri.buildUpon()
                    .appendEncodedPath(Long.toString(changedRowId))
                    .build(), null);
        }
    }

    /**
     * Block until the database initialization task for this provider completes.
     */
    private void awaitDatabase() {
        // Returns at once once the helper is set. Otherwise it waits on initLock until onResult
        // supplies it.
        synchronized (initLock) {
            while (databaseHelper == null) {
                DtekUtils.logDebug("DTEKContentProvider", "blocking while waiting for database " +
                        "initialization", Log.VERBOSE);
                try {
                    initLock.wait();
                } catch (InterruptedException e) {
                    DtekUtils.logDebug("DTEKContentProvider", "initialization lock interrupted", 1);
                }
            }
        }
    }
}
