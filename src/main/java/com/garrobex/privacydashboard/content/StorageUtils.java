package com.garrobex.privacydashboard.content;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;

import com.garrobex.internal.app.PrivacyEvent;
import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.SensorUtils;
import com.garrobex.privacydashboard.permissions.PackagePermissions;
import com.garrobex.privacydashboard.tracking.location.TrackPointCounter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StorageUtils {

    private static final LruCache<String, Long> packageIdCache = new LruCache<>(10);
    private static final LruCache<Long, Integer> eventIdCache = new LruCache<>(100);

    private static final ValueRounder rounder = new ValueRounder();

    /**
     * Round double value
     *
     * @param value - double value to round
     * @return - rounded double value
     */
    public static double normalize(double value) {
        return rounder.round(value);
    }

    /**
     * Get stored package trusted
     *
     * @param context   Current context
     * @param packageId Package ID
     * @return Stored package trusted status
     */
    public static int getPackageTrusted(Context context, long packageId) {
        final ContentResolver contentResolver = context.getContentResolver();

        // Load package from DB by id
        Cursor cursor = contentResolver
                .query(DashboardContract.Packages.uri, new String[]{"packages_packageTrusted"},
                        "_id=?",
                        new String[]{Long.toString(packageId)}, null);

        if (cursor != null) {
            int packageTrusted = 0;
            if (cursor.moveToFirst()) {
                // A missing row and a null cursor both return 0, which cannot be told apart from a
                // stored "untrusted" value.
                packageTrusted = cursor.getInt(0);
            }
            cursor.close();
            return packageTrusted;
        }

        return 0;
    }

    /**
     * Store event data
     *
     * @param context   Current context
     * @param packageId Package ID
     * @param e         Event data
     * @return Stored event ID
     */
    public static int storeEvent(Context context, long packageId, PrivacyEvent e) {
        final ContentResolver contentResolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("events_packageId", packageId);
        values.put("events_time", e.time);
        values.put("events_sensor", e.sensor);
        values.put("events_duration", e.duration);
        values.put("events_state", e.state);
        values.put("events_isForeground", e.isForeground);
        Uri uri = contentResolver.insert(DashboardContract.Events.uri, values);

        int result = -1;
        if (uri != null) {
            try {
                // The row ID from the insert URI is narrowed to int because PrivacyEvent.id is an
                // int.
                e.id = (int) ContentUris.parseId(uri);

                // payload attached
                if (e.payload != null) {
                    // Payload and location are stored only after the event row exists, since both
                    // are keyed by the new event ID. If parseId throws, neither is stored and -1
                    // is returned.
                    storeData(context, e.id, PayloadParser.toJson(e.payload));
                }
                // location attached
                if (e.location != null) {
                    insertTrackPoint(context, e.id, e.location.latitude, e.location.longitude, e.location.time);
                }

                result = e.id;
                if (e.state == 0) {
                    // Only events with state 0 are cached, keyed by their timestamp. loadEventId
                    // later resolves follow-up updates of the same event by time alone. Two events
                    // sharing a timestamp share one cache slot, and the later one wins.
                    eventIdCache.put(e.time, e.id);
                }
            } catch (UnsupportedOperationException | NumberFormatException x) {
                DtekUtils.logError("StorageUtils", "storeEvent", x);
            }
        }
        return result;
    }

    /**
     * Quantize long value
     *
     * @param value long value to quantize
     * @return quantized long value
     */
    public static long normalizeLong(long value) {
        return rounder.quantize(value);
    }

    /**
     * Get stored package ID
     *
     * @param context     Current context
     * @param packageUid  Package UID
     * @param packageName Package name
     * @return Stored package ID
     */
    public static long getPackageId(Context context, int packageUid, String packageName) {
        if (packageName == null) {
            return -1;
        }
        // Check if package is stored in cache
        String key = String.valueOf(packageUid) + packageName;
        Long result = packageIdCache.get(key);
        if (result != null) {
            return result;
        }

        // Package is not cached
        result = (long) -1;
        final ContentResolver contentResolver = context.getContentResolver();
        // Load package from DB by UID and name
        Cursor cursor = contentResolver.query(DashboardContract.Packages.uri, new String[]{"_id"},
                "packages_uid=? AND packages_packageName=?",
                new String[]{String.valueOf(packageUid), packageName}, null);

        if (cursor != null) {
            int columnID = 0;
            if (cursor.moveToFirst()) {
                // store id in cache
                result = (long) cursor.getInt(columnID);

                packageIdCache.put(key, result);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Get timestamp of latest events
     *
     * @param context Current context
     * @param packageId Package ID
     * @param sensor Sensor type
     * @return could be -1 meaning failure
     */
    public static long getLatestEventTime(Context context, long packageId, int sensor) {
        if (context == null) {
            Log.w(StorageUtils.class.getSimpleName(), "context is null, unable to get latest event timestamps");
            return -1;
        }

        final ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            Log.w(StorageUtils.class.getSimpleName(), "failed to get content resolver, unable to get latest event timestamps");
            return -1;
        }
        Cursor cursor = contentResolver.query(DashboardContract.PermissionUsageData.uri, null,
                "PermissionUsageData_packageId=? AND PermissionUsageData_sensor=? ",
                new String[]{Long.toString(packageId), Integer.toString(sensor)}, null);

        long installTime = 0;
        long cleanedTime = 0;
        long latestEventTime = 0;
        // A null projection was requested, so columns 2, 3 and 4 are read by position. This
        // depends on the column order of the PermissionUsageData table. moveToNext on a fresh
        // cursor lands on the first row, and only that row is read.
        if (cursor != null && cursor.getCount() != 0) {
            try {
                cursor.moveToNext();
                installTime = cursor.getLong(2);
                cleanedTime = cursor.getLong(3);
                latestEventTime = cursor.getLong(4);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }
        // The latest of the install, cleaned and latest event times is returned. When no row
        // matches, the result is 0, not -1; -1 comes only from a null context or resolver.
        long installOrCleanedTime = Math.max(installTime, cleanedTime);

        return Math.max(installOrCleanedTime, latestEventTime);
    }

    /**
     * Get stored package ID
     *
     * @param context     Current context
     * @param packageName Package name
     * @return Stored package ID
     */
    public static long getPackageIdByName(Context context, String packageName) {
        if (packageName == null) {
            return -1;
        }

        long result = -1;
        final ContentResolver contentResolver = context.getContentResolver();
        // Load package from DB by name
        Cursor cursor = contentResolver.query(DashboardContract.Packages.uri, new String[]{"_id"},
                "packages_packageName=?",
                new String[]{packageName}, null);

        if (cursor != null) {
            int columnID = 0;
            if (cursor.moveToFirst()) {
                // The cache is not used, and the UID is not part of the filter. If several UIDs
                // share the name, whichever row comes first is returned.
                result = cursor.getInt(columnID);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Inserts track point into DB
     *
     * @param context   Current context
     * @param eventId   Event ID
     * @param latitude  Track point latitude
     * @param longitude Track point longitude
     * @param time      Track point time
     * @return Inserted track point URI
     */
    public static Uri insertTrackPoint(Context context, long eventId, double latitude, double longitude, long time) {
        // A point at exactly (0, 0) is treated as no location fix and is not stored; null is
        // returned. addTrackPointOperation and addTrackPointCountOperation apply the same rule.
        if (latitude == 0. && longitude == 0.) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put("trackPoints_eventId", eventId);
        values.put("trackPoints_latitude", latitude);
        values.put("trackPoints_longitude", longitude);
        values.put("trackPoints_time", time);

        final ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.insert(DashboardContract.TrackPoints.uri, values);
    }

    private static void addTrackPointOperation(int eventId, ArrayList<ContentProviderOperation> batch, double latitude, double longitude, long time) {
        if (latitude == 0. && longitude == 0.) {
            return;
        }

        // The event ID is filled in when the batch is applied, from the result of the operation at
        // index eventId. It is a batch position, not a row ID, so this only works when the
        // referenced insert comes earlier in the same batch.
        batch.add(ContentProviderOperation.newInsert(DashboardContract.TrackPoints.uri)
                .withValueBackReference("trackPoints_eventId", eventId)
                .withValue("trackPoints_latitude", latitude)
                .withValue("trackPoints_longitude", longitude)
                .withValue("trackPoints_time", time)
                .build());
    }

    private static void addDataOperation(int eventId, ArrayList<ContentProviderOperation> batch, String jsonData) {
        if (jsonData != null) {
            batch.add(ContentProviderOperation.newInsert(DashboardContract.Data.uri)
                    .withValueBackReference("data_eventId", eventId)
                    .withValue("data_data", jsonData)
                    .build());
        }
    }

    public static void addTrackPointCountOperation(long eventId, ArrayList<ContentProviderOperation> batch, double latitude, double longitude, long time, long count) {
        if (latitude == 0. && longitude == 0.) {
            return;
        }

        // Unlike the back-reference variants, this writes eventId as a literal value, so the event
        // row must already exist. It is used for events already resolved through loadEventId.
        batch.add(ContentProviderOperation.newInsert(DashboardContract.TrackPoints.uri)
                .withValue("trackPoints_eventId", eventId)
                .withValue("trackPoints_latitude", latitude)
                .withValue("trackPoints_longitude", longitude)
                .withValue("trackPoints_time", time)
                .withValue("trackPoints_count", count)
                .build());
    }

    public static void cleanOldEvents(Context context) {
        if (context == null) {
            Log.w(StorageUtils.class.getSimpleName(), "context is null, unable to get latest event timestamps");
            return;
        }

        //if there are existing alerts, delete them
        deleteAlertsByType(context, 2);

        final ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            Log.w(StorageUtils.class.getSimpleName(), "failed to get content resolver, unable to get latest event timestamps");
            return;
        }

        long currentTime = System.currentTimeMillis();
        // The L suffix keeps the product in long arithmetic. 60 days is 5,184,000,000 ms, which is
        // past Integer.MAX_VALUE (2,147,483,647) and would overflow as int.
        long sixtyDaysAgo = currentTime - 60L * 24 * 60 * 60 * 1000;
        // Built by concatenation, which is acceptable here because only long values go into the
        // SQL. A row qualifies only when its cleaned time, install time and latest event time are
        // all at least 60 days old.
        String whereClause = "PermissionUsageData_cleaned_time" +
                "<=" + sixtyDaysAgo + " AND " +
                "PermissionUsageData_install_time" +
                "<=" + sixtyDaysAgo + " AND " +
                "PermissionUsageData_Latest_event_time" +
                "<=" + sixtyDaysAgo;

        Cursor cursor = contentResolver.query(DashboardContract.PermissionUsageData.uri, null,
                whereClause, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long packageId = cursor.getLong(0);
                    int sensor = cursor.getInt(1);
                    // The clock is re-read for each row, so alerts created in one pass can carry
                    // slightly different timestamps.
                    currentTime = System.currentTimeMillis();
                    long installTime = cursor.getLong(2);
                    long cleanedTime = cursor.getLong(3);
                    long latestEventTime = cursor.getLong(4);
                    String packageName = StorageUtils.getPackageName(context, packageId);
                    long installOrCleanedTime = Math.max(installTime, cleanedTime);
                    long unusedSince = Math.max(installOrCleanedTime, latestEventTime);
                    // 24*60*60*1000 = 86,400,000 still fits in an int. Integer division truncates,
                    // so 2.9 days unused counts as 2.
                    long unusedDays = (currentTime - unusedSince) / (24 * 60 * 60 * 1000); //adjust unused days
                    boolean permissionAllowed = PackagePermissions.groupHasPermissionForPackage(context,
                            SensorUtils.getPermissionGroup(sensor), packageName, true);
                    // An alert is added only while the sensor's permission is still granted and
                    // the package is not a system package. Unused but revoked or system
                    // permissions produce nothing.
                    if (permissionAllowed && !DtekUtils.isSystemPackage(packageName)) {
                        insertAlert(context, 2, packageId,
                                packageName, sensor, unusedDays, currentTime);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public static void insertAlert(Context context, int alertType, long packageId, String packageName, int sensorId, long unusedDays, long currentTime) {
        if (packageName == null) {
            Log.d("StorageUtils", "invalid package name");
            return;
        }
        final ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("_alertType", alertType);
        values.put("alerts_packageId", packageId);
        values.put("alerts_packageName", packageName);
        values.put("alerts_sensorId", sensorId);
        values.put("alerts_alertUnusedDays", unusedDays);
        values.put("alerts_alertTimestamp", currentTime);
        Uri uri = contentResolver.insert(DashboardContract.Alerts.uri, values);
        if (uri == null) {
            Log.d("StorageUtils", "Failed to insert alerts data for package id: " + packageId + ", package name " + packageName + ", sensor ID: "
                    + sensorId + ", unused days: " + unusedDays + ", timestamp: " + currentTime);
        }
    }

    public static void insertCleanedEventsTime (Context context, long packageId, long sensor, long currentTime){
        final ContentResolver contentResolver = context.getContentResolver();
        String packageName = getPackageName(context,packageId);
        if(packageName == null) {
            Log.d("StorageUtils", "Failed to get package name");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("CleanedEventsTime_packageId", packageId);
        values.put("CleanedEventsTime_packageName", packageName);
        values.put("CleanedEventsTime_timestamp", currentTime);
        values.put("CleanedEventsTime_sensor", sensor);
        Uri uri = contentResolver.insert(DashboardContract.CleanedEventsTime.uri, values);
        if (uri == null) {
            Log.d("StorageUtils", "Failed to insert latest event time for package id: " + packageId + ", package name " + packageName + ", sensor: "
                    + sensor + ", timestamp: " + currentTime);
        }
    }

    /**
     * Synchronize notification settings of a package with its current sensors
     *
     * @param context     Current context
     * @param packageId   Package ID
     * @param packageName Package name
     */
    public static void updateNotificationSettings(Context context, long packageId, String packageName) {
        // -1 is the "not found" ID returned by the lookups in this class, so there is nothing to
        // synchronize.
        if (packageId == -1) {
            return;
        }
        final ContentResolver contentResolver = context.getContentResolver();

        // Prepare Arraylist for sensors for which notifications have been enabled
        ArrayList<Integer> storedSensors = new ArrayList<>();
        // Retrieve sensors for which notfications have been enabled in DB
        Cursor cursor = contentResolver.query(DashboardContract.NotfSettings.uri, new String[]{"notfSettings_sensor"},
                "notfSettings_packageId=?",
                new String[]{String.valueOf(packageId)}, null);

        if (cursor != null) {
            int columnID = 0;
            // List not empty, populate array list
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // add current sensor to previously notified sensors array list
                    storedSensors.add(cursor.getInt(columnID));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        try {
            // get sensors for package
            int[] sensors = SensorUtils.getSensorsForPackage(context, packageName);

            //prepare Arraylist with enabled sensors
            ArrayList<Integer> currentSensors = new ArrayList<>();
            // Check if retrieved sensors array is not null
            if (sensors != null) {
                ContentValues values = new ContentValues();
                values.put("notfSettings_enabled", DtekUtils.getNotificationsSetting(context));
                values.put("notfSettings_packageId", packageId);

                for (int sensor : sensors) {
                    // check if sensor exists in storedSensors
                    if (!storedSensors.contains(sensor)) {
                        // The same ContentValues object is reused for every insert; only the
                        // sensor and install time change between them. The enabled flag comes
                        // from the global notification setting at the time of the call.
                        values.put("notfSettings_sensor", sensor);
                        values.put("notfSettings_install_timestamp", System.currentTimeMillis());
                        contentResolver.insert(DashboardContract.NotfSettings.uri, values);
                    }
                    currentSensors.add(sensor);
                }
            }

            // Stored sensors the package no longer reports are deleted. If getSensorsForPackage
            // returns null, currentSensors stays empty and every stored setting for the package is removed.
            for (int sensor : storedSensors) {
                if (!currentSensors.contains(sensor)) {
                    contentResolver.delete(DashboardContract.NotfSettings.uri,
                            "notfSettings_packageId=? AND notfSettings_sensor=?",
                            new String[]{String.valueOf(packageId), String.valueOf(sensor)});
                }
            }
        } catch (UnsupportedOperationException | NumberFormatException x) {
            DtekUtils.logError("StorageUtils", "updatePackage", x);
        }
    }

    /**
     * Get event Id corresponding to event
     *
     * @param context current context
     * @param ev      event in question
     */
    public static void loadEventId(Context context, PrivacyEvent ev) {
        ev.id = -1;
        // An event with state 2 and duration -1 is never looked up, so ev.id stays -1 for it.
        if (ev.state == 2 && ev.duration == -1) {
            return;
        }

        // The cache is checked first. On a miss the EventsData view is queried by time, and the
        // first match is cached.
        Integer eventId = eventIdCache.get(ev.time);

        if (eventId == null) {
            Cursor cursor = context.getContentResolver()
                    .query(DashboardContract.EventsData.uri, new String[]{"_id"},
                            "eventsData_time=?", new String[]{String.valueOf(ev.time)}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ev.id = cursor.getInt(0);
                    eventIdCache.put(ev.time, ev.id);
                }
                cursor.close();
            }
        } else {
            ev.id = eventId;
        }
    }

    /**
     * Add update operations for an already stored event
     *
     * @param context        Current context
     * @param operations     Batch operations
     * @param ev             Event data
     * @param combinedTracks Combined track points with their counts
     * @param jsonData       Event payload in JSON format
     * @param quantity       Event quantity
     */
    public static void addEventOperations(Context context, ArrayList<ContentProviderOperation> operations, PrivacyEvent ev,
                                          ArrayList<Pair<PrivacyEvent.Location, TrackPointCounter>> combinedTracks, String jsonData, int quantity) {
        if (ev == null) {
            return;
        }
        loadEventId(context, ev);
        // An ID of -1 means no stored event matched. In that case nothing is added to the batch,
        // and the caller has to insert the event through addEventInsertOperations instead.
        if (ev.id != -1) {
            // known event: update
            addEventUpdateOperation(operations, ev, quantity);

            if (jsonData != null) {
                addDataUpdateOperation(operations, ev.id, jsonData);
            }

            if (combinedTracks != null) {
                // add updated track points
                for (Pair<PrivacyEvent.Location, TrackPointCounter> combinedTrack : combinedTracks) {
                    // Each combined location is inserted as a new track point row carrying its
                    // count. Existing track points are not updated or replaced.
                    addTrackPointCountOperation(ev.id, operations, combinedTrack.first.latitude, combinedTrack.first.longitude, combinedTrack.first.time, combinedTrack.second.getCount());
                }
            }
        }
    }

    /**
     * Add insert operations for a new event with its payload and location
     *
     * @param operations Batch operations
     * @param packageId  Package ID
     * @param ev         Event data
     */
    public static void addEventInsertOperations(ArrayList<ContentProviderOperation> operations, long packageId, PrivacyEvent ev) {
        // new event: insert
        int startOperationIdx = operations.size();
        // The insert for the event row must be added before its payload and track point
        // operations. Those operations point back to it by batch index, and startOperationIdx is
        // taken before the insert is appended, so it is exactly that insert's index. Example: if
        // the batch already holds 4 operations, the event insert lands at index 4, and the data
        // and track point inserts read their event ID from result 4.
        addEventInsertOperation(operations, packageId, ev);

        if (ev.payload != null) {
            addDataOperation(startOperationIdx, operations, PayloadParser.toJson(ev.payload));
        }

        // location attached
        if (ev.location != null) {
            addTrackPointOperation(startOperationIdx, operations, ev.location.latitude, ev.location.longitude, ev.location.time);
        }
    }

    /**
     * Add update operation for event payload data
     *
     * @param operations Batch operations
     * @param eventId    Event ID
     * @param jsonData   Event payload in JSON format
     */
    public static void addDataUpdateOperation(ArrayList<ContentProviderOperation> operations, long eventId, String jsonData) {
        operations.add(ContentProviderOperation.newUpdate(DashboardContract.Data.uri)
                .withSelection("data_eventId =? ", new String[]{String.valueOf(eventId)})
                .withValue("data_data", jsonData)
                .build());
    }

    /**
     * Add update operation for event duration, state and quantity
     *
     * @param operations Batch operations
     * @param ev         Event data
     * @param quantity   Event quantity
     */
    public static void addEventUpdateOperation(ArrayList<ContentProviderOperation> operations, PrivacyEvent ev, int quantity) {
        operations.add(ContentProviderOperation.newUpdate(DashboardContract.Events.uri)
                .withSelection("_id =? ", new String[]{String.valueOf(ev.id)})
                .withValue("events_duration", ev.duration)
                .withValue("events_state", ev.state)
                .withValue("events_quantity", quantity)
                .build());
    }

    /**
     * Add insert operation for event
     *
     * @param operations Batch operations
     * @param packageId  Package ID
     * @param ev         Event data
     */
    private static void addEventInsertOperation(ArrayList<ContentProviderOperation> operations, long packageId, PrivacyEvent ev) {
        operations.add(ContentProviderOperation.newInsert(DashboardContract.Events.uri)
                .withValue("events_packageId", packageId)
                .withValue("events_time", ev.time)
                .withValue("events_sensor", ev.sensor)
                .withValue("events_duration", ev.duration)
                .withValue("events_state", ev.state)
                .withValue("events_isForeground", ev.isForeground).build());
    }

    public static boolean isSensorNotified(Context context, int sensorId) {
        final ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(DashboardContract.SensorNotfOverview.uri,
                new String[]{"sensorNotfOverview_sensor",
                        "sensorNotfOverview_notf"},
                "sensorNotfOverview_sensor=?",
                new String[]{String.valueOf(sensorId)}, null);
        boolean result = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // Any count above 0 counts as notified here, while isPackageNotified accepts
                    // only exactly 1.
                    result = cursor.getInt(1) > 0;
                }
            }
            cursor.close();
        }

        return result;
    }

    public static boolean setSensorSensitivity(Context context, int sensor, int sensitive) {

        ContentValues values = new ContentValues();
        final ContentResolver contentResolver = context.getContentResolver();

        values.put("notfSensitiveSettings_sensor", sensor);
        values.put("notfSensitiveSettings_sensitive", sensitive);
        // Always returns true; the insert result is not checked. setPackageTrustStatus behaves the
        // same for its update.
        contentResolver.insert(DashboardContract.SensitiveNotfSettings.uri, values);

        Log.d("StorageUtils", "set sensor: " + sensor + " to sensitivity: " + sensitive);
        return true;
    }

    public static boolean isEventForeground(Context context, Long eventId) {
        final ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(DashboardContract.Events.uri,
                new String[]{"events_isForeground"},
                "_id=?",
                new String[]{Long.toString(eventId)}, null);

        boolean result = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only a stored value of 1 counts as foreground; any other value reads as
                // background.
                result = cursor.getLong(0) == 1;
            }
            cursor.close();
        }

        return result;
    }

    public static boolean setPackageTrustStatus(Context context, Long packageID, int trustStatus) {
        ContentValues values = new ContentValues();
        final ContentResolver contentResolver = context.getContentResolver();

        values.put("packages_packageTrusted", trustStatus);
        contentResolver.update(DashboardContract.Packages.uri,
                values,
                "_id=?",
                new String[]{Long.toString(packageID)}
        );
        Log.d("StorageUtils", "set package: " + packageID + " to trustStatus: " + trustStatus);
        return true;
    }

    private static boolean isTrustedPackage(String name) {
        if (DtekUtils.getKnownPackagesMap().containsKey(name)) {
            return true;
        }
        return false;
    }

    /**
     * Apply batch of operations
     *
     * @param context    Current context
     * @param operations ArrayList operations
     * @return ContentProviderResult[]
     */
    public static ContentProviderResult[] applyOperations(Context context, ArrayList<ContentProviderOperation> operations) {
        ContentProviderResult[] results = null;
        final ContentResolver contentResolver = context.getContentResolver();
        try {
            // Apply batch operation
            results = contentResolver.applyBatch("com.garrobex.privacydashboard", operations);

        } catch (RemoteException | OperationApplicationException | SQLException x) {
            // Log an error in case of failure
            DtekUtils.logError("StorageUtils", "storeEventBulk", x);
        }
        return results;
    }

    /**
     * Get stored sensitivity of a sensor
     *
     * @param context Current context
     * @param sensor  Sensor type
     * @return Stored sensitivity, 0 if none
     */
    public static int getSensorSensitivity(Context context, int sensor) {
        final ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(DashboardContract.SensitiveNotfSettings.uri,
                new String[]{"notfSensitiveSettings_sensor", "notfSensitiveSettings_sensitive"},
                "notfSensitiveSettings_sensor=?",
                new String[]{String.valueOf(sensor)}, null);
        int result = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(1);
                }
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Set install timestamp of all notification settings
     *
     * @param context   Current context
     * @param timestamp Install timestamp
     * @return Number of rows updated
     */
    public static int updateInstallTimestamp(Context context, long timestamp) {
        final ContentResolver contentResolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("notfSettings_install_timestamp", timestamp);
        // With a null selection every notification setting row gets the same install timestamp.
        return contentResolver.update(DashboardContract.NotfSettings.uri,
                values,
                null,
                null);
    }

    /**
     * Update event to DB
     *
     * @param context Current context
     * @param e       Event data
     * @return Number of rows updated
     */
    public static int updateEvent(Context context, PrivacyEvent e) {
        final ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("events_duration", e.duration);
        values.put("events_state", e.state);
        int result = contentResolver.update(DashboardContract.Events.uri, values, "_id =? ",
                new String[]{String.valueOf(e.id)});
        // payload attached
        if (e.payload != null) {
            // Uses updateData, so a payload that was never stored is inserted rather than lost.
            updateData(context, e.id, PayloadParser.toJson(e.payload));
        }

        if (e.location != null) {
            // location attached
            insertTrackPoint(context, e.id, e.location.latitude, e.location.longitude, e.location.time);
        }

        return result;
    }

    /**
     * Add new package to the DB
     *
     * @param context     Current context
     * @param packageUid  Package UID
     * @param packageName Package name
     * @return ID of package inserted to DB
     */
    public static long addPackage(Context context, int packageUid, String packageName) {
        final ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("packages_uid", packageUid);
        values.put("packages_packageName", packageName);
        // A package is marked trusted (1) only when its name is in the known packages map, and
        // untrusted (0) otherwise.
        values.put("packages_packageTrusted", (isTrustedPackage(packageName) == true) ? 1 : 0);
        Uri uri = contentResolver.insert(DashboardContract.Packages.uri, values);
        if (uri != null) {
            try {
                long packageId = ContentUris.parseId(uri);
                ContentValues values1 = new ContentValues();
                values1.put("notfSettings_enabled", DtekUtils.getNotificationsSetting(context));
                values1.put("notfSettings_packageId", packageId);
                int[] sensors = SensorUtils.getSensorsForPackage(context, packageName);
                if (sensors != null) {
                    for (int sensor : sensors) {
                        values1.put("notfSettings_sensor", sensor);
                        // The install timestamp is read again for each sensor, so rows for one
                        // package can differ by a few milliseconds.
                        values1.put("notfSettings_install_timestamp", System.currentTimeMillis());
                        contentResolver.insert(DashboardContract.NotfSettings.uri, values1);
                    }
                }
                // The package ID is returned even if some notification setting inserts fail,
                // because their results are not checked.
                return packageId;
            } catch (UnsupportedOperationException | NumberFormatException x) {
                DtekUtils.logError("StorageUtils", "addPackage", x);
            }
        }
        return -1;
    }

    /**
     * Store event payload data
     *
     * @param context Current context
     * @param eventId Event ID
     * @param data    Event payload in JSON format
     * @return Stored data ID
     */
    public static long storeData(Context context, long eventId, String data) {
        if (data != null) {
            final ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("data_eventId", eventId);
            values.put("data_data", data);
            Uri uri = contentResolver.insert(DashboardContract.Data.uri, values);
            if (uri != null) {
                try {
                    return ContentUris.parseId(uri);
                } catch (UnsupportedOperationException | NumberFormatException x) {
                    DtekUtils.logError("StorageUtils", "storeData", x);
                }
            }
        }
        return -1;
    }

    public static void clearAlerts(Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        // Deletes alerts of all types, unlike deleteAlertsByType.
        contentResolver.delete(DashboardContract.Alerts.uri, null, null);
    }

    /**
     * Check is package is notified
     *
     * @param context     Current context
     * @param packageName Package Name
     * @return true if package is notified
     */
    public static boolean isPackageNotified(Context context, String packageName) {
        final ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(DashboardContract.PackageNotfOverview.uri,
                new String[]{"packageNotfOverview_packageName",
                        "packageNotfOverview_notf"},
                "packageNotfOverview_packageName=?",
                new String[]{packageName}, null);
        boolean result = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // Only a value of exactly 1 counts as notified.
                    result = (cursor.getInt(1) == 1);
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Remove package from DB
     *
     * @param context     Current context
     * @param packageUid  Package UID
     * @param packageName Package name
     * @return Number of rows deleted
     */
    public static int removePackage(Context context, int packageUid, String packageName) {
        final ContentResolver contentResolver = context.getContentResolver();
        // Clear package in cache
        packageIdCache.remove(String.valueOf(packageUid) + packageName);

        // Remove package from DB
        return contentResolver.delete(DashboardContract.Packages.uri,
                "packages_uid=? AND packages_packageName=?",
                new String[]{String.valueOf(packageUid), packageName});
    }

    /**
     * Get stored package ID
     *
     * @param context     Current context
     * @param packageName Package name
     * @return Stored package ID
     */
    public static long queryPackageId(Context context, String packageName) {
        long result = -1;
        Cursor cursor = context.getContentResolver().query(DashboardContract.Packages.uri, new String[]{"_id"},
                "packages_packageName=?", new String[]{packageName}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Same lookup as getPackageIdByName, but the ID is read as a long without
                // narrowing.
                result = cursor.getLong(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Get notifications cursor
     *
     * @param context   Current context
     * @param alertType Query options
     * @return Notifications cursor
     */
    public static Cursor queryAlerts(Context context, int alertType) {
        final ContentResolver contentResolver = context.getContentResolver();
        Uri queryUri = DashboardContract.Alerts.uri;
        String where = null;
        // Any alertType other than 1, 2 or 3 leaves where as null, which returns alerts of every
        // type.
        switch (alertType) {
            case 1:
                where = "_alertType = 1";
                queryUri = DashboardContract.Alerts.uri;
                break;
            case 2:
                where = "_alertType = 2";
                queryUri = DashboardContract.Alerts.uri;
                break;
            case 3:
                where = "_alertType = 3";
                queryUri = DashboardContract.Alerts.uri;
                break;
        }

        // The LIMIT clause rides in the sort order string because query() has no separate limit
        // argument. At most 300 alerts are returned, newest first.
        String orderBy = "alerts_alertTimestamp DESC LIMIT 300";
        return contentResolver.query(queryUri, null, where, null, orderBy);
    }

    /**
     * Return application name for a given package ID
     *
     * @param context   Current context
     * @param packageId package ID
     * @return application name of given package ID
     */
    private static String getPackageName(Context context, long packageId) {
        final ContentResolver contentResolver = context.getContentResolver();
        String packageName = null;
        Cursor cursor = contentResolver.query(DashboardContract.Packages.uri,
                new String[]{"packages_packageName"},
                "_id=?",
                new String[]{Long.toString(packageId)}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                packageName = cursor.getString(0);
            }
            cursor.close();
        }

        return packageName;
    }

    public static void syncPackages(Context context) {
        // The consistency check runs before reset.
        checkPackagesConsistency(context);
        reset(context);
    }

    /**
     * Update event payload data
     *
     * @param context Current context
     * @param eventId Event ID
     * @param data    Event payload in JSON format
     */
    public static void updateData(Context context, long eventId, String data) {
        if (data == null) {
            return;
        }
        final ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("data_data", data);
        // This acts as an upsert: if no payload row exists for the event, the update changes 0
        // rows and the payload is inserted instead.
        if (contentResolver.update(DashboardContract.Data.uri, values,
                "data_eventId =? ", new String[]{String.valueOf(eventId)}) == 0) {
            // data that should be updated could not be found, need to store instead
            storeData(context, eventId, data);
        }
    }

    /**
     * Delete alerts by their type
     *
     * @param context   Current context
     * @param alertType Alert type
     * @return Number of rows deleted
     */
    public static int deleteAlertsByType(Context context, int alertType) {
        final ContentResolver contentResolver = context.getContentResolver();

        return contentResolver.delete(DashboardContract.Alerts.uri,
                "_alertType=?",
                new String[]{Integer.toString(alertType)});

    }

    /**
     * Check packages UIDs consistency with Android system if some were added/removed
     *
     * @param context Current context
     */
    public static void checkPackagesConsistency(Context context) {
        DtekUtils.logDebug("StorageUtils", "Checking packages consistency...", Log.DEBUG);
        // Get installed packages
        List<ApplicationInfo> packagesList = context.getPackageManager().getInstalledApplications(0);
        // Get stored packages
        String[] packages = new String[]{
                "_id",
                "packages_uid",
                "packages_packageName"
        };
        final ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(DashboardContract.Packages.uri, packages, null, null, null);
        if (cursor != null) {
            // Filter the packages
            while (cursor.moveToNext()) {
                int packageId = cursor.getInt(0);
                int packageUid = cursor.getInt(1);
                String packageName = cursor.getString(2);
                // Installed apps that match a stored package are removed from packagesList. What
                // remains after this loop is the set of installed apps not yet stored, which is
                // what the add loop below relies on.
                Iterator<ApplicationInfo> it = packagesList.iterator();
                DtekUtils.logDebug("StorageUtils", "Cursor packages: UID = " + packageUid + ", name = " + packageName,
                        Log.DEBUG);
                boolean packageExists = false;
                while (it.hasNext()) {
                    ApplicationInfo packageInfo = it.next();
                    // Check if installed package exists in persistent package list
                    if (packageUid == packageInfo.uid && packageName.equals(packageInfo.packageName)) {
                        updateNotificationSettings(context, packageId, packageName);
                        it.remove();
                        DtekUtils.logDebug("StorageUtils", "Package installed", Log.DEBUG);
                        packageExists = true;
                    }
                }

                if (!packageExists) {
                    DtekUtils.logDebug("StorageUtils", "Package uninstalled: removing from DB", Log.DEBUG);
                    StorageUtils.removePackage(context, packageUid, packageName);
                }
            }
            cursor.close();
        }
        // Add new packages to persistent list
        for (ApplicationInfo packageInfo : packagesList) {
            // Only launchable apps are added, and an app is skipped when its UID belongs to a
            // managed (work) profile.
            if (DtekUtils.isLaunchableApp(context, packageInfo.packageName)) {
                if (DtekUtils.isManagedProfileUid(context, packageInfo.uid)) {
                    continue;
                }
                DtekUtils.logDebug("StorageUtils", "Adding installed package to db: " +
                        "UID = " + packageInfo.uid + ", name = " + packageInfo.packageName, Log.DEBUG);
                addPackage(context, packageInfo.uid, packageInfo.packageName);
            }
        }
    }

    /**
     * Clears the cached package and event IDs, so rows removed or re-added by the consistency
     * pass are looked up again.
     */
    public static void reset(Context context) {
        packageIdCache.evictAll();
        eventIdCache.evictAll();
    }



    /**
     * Input event payload data parser
     */
    public static abstract class PayloadParser {

        /**
         * Convert event payload data to JSON format
         *
         * @param payload Event payload data
         * @return JSON payload, or null if no payload
         */
        public static String toJson(PrivacyEvent.PayloadData payload) {
            if (payload != null) {
                JSONArray json = new JSONArray();
                // Even a single payload is wrapped in a JSON array, so stored data always has the
                // list shape that parseJsonList reads.
                json.put(payload.asJSON());
                return json.toString();
            }
            return null;
        }

        /**
         * Convert event payload data to JSON format
         *
         * @param payloads Event payload data
         * @return JSON payload, or null if empty
         */
        public static String toJsonList(Collection<PrivacyEvent.PayloadData> payloads) {
            // An empty collection gives null rather than "[]", matching toJson for a missing
            // payload.
            if (payloads.size() > 0) {
                JSONArray json = new JSONArray();
                for (PrivacyEvent.PayloadData payload : payloads) {
                    json.put(payload.asJSON());
                }

                return json.toString();
            }
            return null;
        }

        /**
         * Parse JSON data
         *
         * @param parser   Parser instance
         * @param jsonData JSON data
         * @return Resulting parsed data in type specified by parser
         */
        protected static <T> ArrayList<T> parseJsonList(PayloadParser parser, String jsonData) {
            ArrayList<T> result = null;
            if (jsonData != null) {
                try {
                    // The list is created before parsing starts. A parse error therefore returns
                    // the items gathered so far, not null. Only null input returns null, and a
                    // top-level value that is neither an object nor an array gives an empty list.
                    result = new ArrayList<>();
                    JSONTokener tokener = new JSONTokener(jsonData);
                    Object value = tokener.nextValue();
                    if (value instanceof JSONObject) {
                        // single object
                        T item = (T) parser.parseItem(((JSONObject) value).toString());
                        if (item != null) {
                            result.add(item);
                        }
                    } else if (value instanceof JSONArray) {
                        // multiple objects
                        JSONArray json = (JSONArray) value;
                        for (int i = 0; i < json.length(); ++i) {
                            T item = (T) parser.parseItem(json.getJSONObject(i).toString());
                            if (item != null) {
                                result.add(item);
                            }
                        }
                    }
                } catch (JSONException jsone) {
                    DtekUtils.logError("StorageUtils", "Contacts payload parse error", jsone);
                }
            }
            return result;
        }

        /**
         * Each subclass returns its own payload type. The result is an unchecked cast to the
         * caller's T, and null items are dropped by parseJsonList.
         */
        protected abstract <T> T parseItem(String jsonItem);
    }

    /**
     * Camera event payload data parser
     */
    public static class CameraPayloadParser extends PayloadParser {

        /**
         * Convert JSON data to payload objects
         *
         * @param jsonData JSON data
         * @return Payload data in correct type, or null if no data
         */
        public static ArrayList<PrivacyEvent.CameraPayload> parseAll(String jsonData) {
            return parseJsonList(new CameraPayloadParser(), jsonData);
        }

        protected PrivacyEvent.CameraPayload parseSingle(String jsonObject) {
            return PrivacyEvent.CameraPayload.parse(jsonObject);
        }

        @Override
        protected <T> T parseItem(String jsonItem) {
            return (T) parseSingle(jsonItem);
        }
    }

    /**
     * Contacts event payload data parser
     */
    public static class ContactsPayloadParser extends PayloadParser {

        /**
         * Convert JSON data to payload objects
         *
         * @param jsonData JSON data
         * @return Payload data in correct type, or null if no data
         */
        public static ArrayList<PrivacyEvent.ContactsPayload> parseAll(String jsonData) {
            return parseJsonList(new ContactsPayloadParser(), jsonData);
        }

        protected PrivacyEvent.ContactsPayload parseSingle(String jsonObject) {
            return PrivacyEvent.ContactsPayload.parse(jsonObject);
        }

        @Override
        protected <T> T parseItem(String jsonItem) {
            return (T) parseSingle(jsonItem);
        }
    }

    /**
     * Messaging event payload data parser
     */
    public static class MessagingPayloadParser extends PayloadParser {

        /**
         * Convert JSON data to payload objects
         *
         * @param jsonData JSON data
         * @return Payload data in correct type, or null if no data
         */
        public static ArrayList<PrivacyEvent.MessagingPayload> parseAll(String jsonData) {
            return parseJsonList(new MessagingPayloadParser(), jsonData);
        }

        protected PrivacyEvent.MessagingPayload parseSingle(String jsonObject) {
            return PrivacyEvent.MessagingPayload.parse(jsonObject);
        }

        @Override
        protected <T> T parseItem(String jsonItem) {
            return (T) parseSingle(jsonItem);
        }
    }

    /**
     * Phone calls event payload data parser
     */
    public static class PhonePayloadParser extends PayloadParser {

        /**
         * Convert JSON data to payload objects
         *
         * @param jsonData JSON data
         * @return Payload data in correct type, or null if no data
         */
        public static ArrayList<PrivacyEvent.PhonePayload> parseAll(String jsonData) {
            return parseJsonList(new PhonePayloadParser(), jsonData);
        }

        protected PrivacyEvent.PhonePayload parseSingle(String jsonObject) {
            return PrivacyEvent.PhonePayload.parse(jsonObject);
        }

        @Override
        protected <T> T parseItem(String jsonItem) {
            return (T) parseSingle(jsonItem);
        }
    }

    /**
     * App install event payload data parser
     */
    public static class AppInstallPayloadParser extends PayloadParser {

        /**
         * Convert JSON data to payload objects
         *
         * @param jsonData JSON data
         * @return Payload data in correct type, or null if no data
         */
        public static ArrayList<PrivacyEvent.AppInstallPayload> parseAll(String jsonData) {
            return parseJsonList(new AppInstallPayloadParser(), jsonData);
        }

        protected PrivacyEvent.AppInstallPayload parseSingle(String jsonObject) {
            return PrivacyEvent.AppInstallPayload.parse(jsonObject);
        }

        @Override
        protected <T> T parseItem(String jsonItem) {
            return (T) parseSingle(jsonItem);
        }
    }

    /**
     * Get database file length
     *
     * @param context Current context
     * @return Database file size in bytes
     */
    public static long getDatabaseSize(Context context) {
        // File.length returns 0 when the file does not exist. The database lives in the
        // protected storage that DatabaseInitializeTask opens it in.
        File dbFile = DtekUtils.getProtectedContext(context).getDatabasePath("dtek1.db");
        return dbFile.length();
    }
}
