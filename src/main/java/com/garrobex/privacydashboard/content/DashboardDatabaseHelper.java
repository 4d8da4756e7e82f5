package com.garrobex.privacydashboard.content;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.garrobex.ddt.DiagLog;
import com.garrobex.privacydashboard.DtekUtils;

import java.util.HashMap;
import java.util.HashSet;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

class DashboardDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Maps a table name to its registered content Uris. One Uri may sit under several tables:
     * EnabledNotifications is listed under notfSettings, data, events, packages and
     * notfSensitiveSettings, the five tables the enabledNotifications view reads. A table
     * registered with no Uris would map to null rather than an empty set.
     */
    public static final HashMap<String, HashSet<Uri>> tableUriMap = new HashMap<>();
    /**
     * SQLCipher passphrase, passed unchanged on each open by getReadableDb and getWritableDb. A
     * file created with one key cannot be opened with another.
     */
    private final String encryptionKey;

    static {
        // Runs once at class load, before any instance is built, so the map is full before any
        // helper or caller can read it. Every call here passes at least one Uri, so no entry made
        // here is null.
        registerTable("notfSettings", DashboardContract.PackageNotfOverview.uri,
                DashboardContract.SensorNotfOverview.uri, DashboardContract.SensorNotificationsSettings.uri,
                DashboardContract.NotfOverview.uri, DashboardContract.PermissionUsageData.uri,
                DashboardContract.NotfSettings.uri, DashboardContract.SensorStats.uri,
                DashboardContract.PackageStats.uri, DashboardContract.EnabledNotifications.uri);
        registerTable("data", DashboardContract.Data.uri, DashboardContract.EventsData.uri,
                DashboardContract.EnabledNotifications.uri);
        registerTable("events", DashboardContract.LatestEventsData.uri, DashboardContract.Events.uri,
                DashboardContract.EventsData.uri, DashboardContract.SensorStats.uri,
                DashboardContract.PackageStats.uri, DashboardContract.EnabledNotifications.uri,
                DashboardContract.PermissionUsageData.uri);
        registerTable("packages", DashboardContract.Packages.uri, DashboardContract.PackageNotfOverview.uri,
                DashboardContract.SensorNotfOverview.uri, DashboardContract.SensorNotificationsSettings.uri,
                DashboardContract.NotfOverview.uri, DashboardContract.EventsData.uri,
                DashboardContract.SensorStats.uri, DashboardContract.PackageStats.uri,
                DashboardContract.EnabledNotifications.uri);
        registerTable("trackPoints", DashboardContract.TrackPoints.uri);
        registerTable("CleanedEventsTime", DashboardContract.CleanedEventsTime.uri,
                DashboardContract.PermissionUsageData.uri);
        registerTable("alerts", DashboardContract.Alerts.uri);
        registerTable("notfSensitiveSettings", DashboardContract.SensitiveNotfSettings.uri,
                DashboardContract.EnabledNotifications.uri);
    }

    /**
     * Only stores the key. No database is opened until getReadableDb or getWritableDb is called.
     */
    public DashboardDatabaseHelper(Context context, String encryptionKey) {
        // Fixes the file name, passes no cursor factory and sets schema version 9. Raising this
        // number makes the next open run onUpgrade with the old value, so each bump needs a
        // matching case in its switch.
        super(context, "dtek1.db", null,
                9, new PragmaHook());

        this.encryptionKey = encryptionKey;
    }

    /**
     * Builds a fresh set for each call, so duplicate Uris within one call collapse into a single
     * entry.
     */
    private static void registerTable(String table, Uri... uris) {
        HashSet<Uri> set = null;
        // With no Uris the set stays null instead of empty, so a reader of tableUriMap has to
        // allow for a null value.
        if (uris.length > 0) {
            set = new HashSet<>();
            for (Uri uri : uris) {
                set.add(uri);
            }
        }
        // put overwrites any earlier entry for the same table name instead of merging the two
        // sets.
        tableUriMap.put(table, set);
    }

    /**
     * Used for a new file from onCreate, and after dropAll when the version goes down.
     */
    private void createAll(SQLiteDatabase db)
    {
        DtekUtils.logDebug("PrivacyDashboardHelper", "Creating database", Log.DEBUG);
        // An SQLException stops at the first failing statement and is only logged. The remaining
        // steps are skipped, and the caller returns normally with a partial schema.
        try
        {
            // Tables come first because the indexes and views are built on them.
            createTables(db);
            createIndexes(db);
            createViews(db);
        }
        catch(SQLException e)
        {
            DtekUtils.logError("PrivacyDashboardHelper", "Exception in createAll method", e);
        }
    }

    /**
     * Only the downgrade branch of onUpgrade calls this, and every row in every table is lost.
     */
    private void dropAll(SQLiteDatabase db)
    {
        DtekUtils.logDebug("PrivacyDashboardHelper", "Dropping database", Log.DEBUG);
        try
        {
            // Runs in reverse of createAll, so views and indexes go before the tables they depend
            // on. A failure is logged and leaves the remaining objects in place.
            dropViews(db);
            dropIndexes(db);
            dropTables(db);
        }
        catch(SQLException e)
        {
            DtekUtils.logError("PrivacyDashboardHelper", "Exception in dropAll method", e);
        }
    }

    /**
     * Each CREATE uses IF NOT EXISTS, so a table that already exists keeps its rows and its
     * columns, even if those differ from the definitions here.
     */
    private void createTables(SQLiteDatabase db)
    {
        DtekUtils.logDebug("PrivacyDashboardHelper", "Creating tables", Log.DEBUG);

        // Database table structures
        db.execSQL("CREATE TABLE IF NOT EXISTS packages(" +
                "_id INTEGER PRIMARY KEY," +
                "packages_uid INTEGER," +
                "packages_packageName TEXT," +
                "packages_packageTrusted INTEGER" +
                ");");

        // With foreign_keys on, deleting a packages row cascades here and from here on to data and
        // trackPoints. For example, removing one package with 3 events, each with one data row,
        // deletes 1 + 3 + 3 rows, plus the package's settings, cleanup and alert rows.
        // events_quantity defaults to 1, and the stats views sum it.
        db.execSQL("CREATE TABLE IF NOT EXISTS events(" +
                "_id INTEGER PRIMARY KEY," +
                "events_packageId INTEGER," +
                "events_sensor INTEGER," +
                "events_time INTEGER," +
                "events_duration INTEGER," +
                "events_state INTEGER," +
                "events_quantity INTEGER DEFAULT 1," +
                "events_isForeground INTEGER," +
                "FOREIGN KEY(events_packageId) " +
                "REFERENCES packages(_id) ON DELETE CASCADE" +
                ");");

        // There is no key or unique constraint, so an event can have several data rows. Each extra
        // row repeats that event in eventsData and enabledNotifications.
        db.execSQL("CREATE TABLE IF NOT EXISTS data(" +
                "data_eventId INTEGER," +
                "data_data STRING," +
                "FOREIGN KEY(data_eventId) " +
                "REFERENCES events(_id) ON DELETE CASCADE" +
                ");");

        // Rows go with their event through the cascade, and idx_trackPoints_eventId keeps that
        // lookup indexed. trackPoints_count defaults to 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS trackPoints(" +
                "trackPoints_eventId INTEGER," +
                "trackPoints_latitude INTEGER," +
                "trackPoints_longitude INTEGER," +
                "trackPoints_time INTEGER," +
                "trackPoints_count INTEGER DEFAULT 1," +
                "FOREIGN KEY(trackPoints_eventId) " +
                "REFERENCES events(_id) ON DELETE CASCADE" +
                ");");

        // ON CONFLICT REPLACE keeps at most one row per package and sensor. Inserting (7, 4,
        // enabled 2) when (7, 4, 0) exists deletes the old row and stores the new one. So the
        // notfSettings join in enabledNotifications adds at most one row per event.
        db.execSQL("CREATE TABLE IF NOT EXISTS notfSettings(" +
                "notfSettings_packageId INTEGER," +
                "notfSettings_sensor INTEGER," +
                "notfSettings_enabled INTEGER," +
                "notfSettings_install_timestamp INTEGER," +
                "UNIQUE(notfSettings_packageId," +
                "notfSettings_sensor) ON CONFLICT REPLACE," +
                "FOREIGN KEY(notfSettings_packageId) " +
                "REFERENCES packages(_id) ON DELETE CASCADE" +
                ");");

        // Follows the same one-row-per-package-and-sensor replace rule as notfSettings, so
        // PermissionUsageData gets at most one cleaned timestamp per setting.
        db.execSQL("CREATE TABLE IF NOT EXISTS CleanedEventsTime(" +
                "CleanedEventsTime_packageId INTEGER," +
                "CleanedEventsTime_packageName STRING," +
                "CleanedEventsTime_sensor INTEGER," +
                "CleanedEventsTime_timestamp INTEGER," +
                "UNIQUE(CleanedEventsTime_packageId," +
                "CleanedEventsTime_sensor) ON CONFLICT REPLACE," +
                "FOREIGN KEY(CleanedEventsTime_packageId) " +
                "REFERENCES packages(_id) ON DELETE CASCADE" +
                ");");

        // AUTOINCREMENT means an insert without _id never reuses the id of a deleted alert. An
        // insert that names an existing _id replaces that alert.
        db.execSQL("CREATE TABLE IF NOT EXISTS alerts(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "_alertType INTEGER," +
                "alerts_packageId INTEGER," +
                "alerts_packageName TEXT," +
                "alerts_sensorId INTEGER," +
                "alerts_alertUnusedDays INTEGER," +
                "alerts_alertTimestamp INTEGER," +
                "UNIQUE(_id) ON CONFLICT REPLACE," +
                "FOREIGN KEY(alerts_packageId) " +
                "REFERENCES packages(_id) ON DELETE CASCADE" +
                ");");

        // The sensor id is the key, with REPLACE on conflict, so repeating the seed insert below
        // overwrites rows instead of failing. A sensor with no row here comes out with NULL
        // sensitivity in enabledNotifications.
        db.execSQL("CREATE TABLE IF NOT EXISTS notfSensitiveSettings(" +
                "notfSensitiveSettings_sensor INTEGER PRIMARY KEY ON CONFLICT REPLACE," +
                "notfSensitiveSettings_sensitive INTEGER" +
                ");");

        // Default notification sensitive settings
        db.execSQL("INSERT INTO notfSensitiveSettings" +
                " (notfSensitiveSettings_sensor, notfSensitiveSettings_sensitive) " +
                "VALUES (5, 1), (4, 1), (10, 1);");
    }

    /**
     * Drops the tables that hold foreign keys before the tables they point to, ending with
     * packages. So no parent is dropped while child rows still reference it under foreign_keys=ON.
     */
    private void dropTables(SQLiteDatabase db)
    {
        DtekUtils.logDebug("PrivacyDashboardHelper", "Dropping tables", Log.DEBUG);
        db.execSQL("DROP TABLE IF EXISTS notfSensitiveSettings");
        db.execSQL("DROP TABLE IF EXISTS alerts");
        db.execSQL("DROP TABLE IF EXISTS CleanedEventsTime");
        db.execSQL("DROP TABLE IF EXISTS notfSettings");
        db.execSQL("DROP TABLE IF EXISTS trackPoints");
        db.execSQL("DROP TABLE IF EXISTS data");
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS packages");
    }

    /**
     * The data index serves the data joins in eventsData and enabledNotifications. Both eventId
     * indexes serve the child-row lookups the cascade makes when an event is deleted.
     */
    private void createIndexes(SQLiteDatabase db)
    {
        DtekUtils.logDebug("PrivacyDashboardHelper", "Creating indexes", Log.DEBUG);
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_data_eventId ON data" +
                "(data_eventId);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_trackPoints_eventId " +
                "ON trackPoints(" +
                "trackPoints_eventId);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_events_time " +
                "ON events(events_time" +
                " ASC);");
    }

    /**
     * Drops in reverse creation order. IF EXISTS makes each drop harmless when the index is
     * already gone.
     */
    private void dropIndexes(SQLiteDatabase db)
    {
        DtekUtils.logDebug("PrivacyDashboardHelper", "Dropping indexes", Log.DEBUG);
        db.execSQL("DROP INDEX IF EXISTS idx_events_time");
        db.execSQL("DROP INDEX IF EXISTS idx_trackPoints_eventId");
        db.execSQL("DROP INDEX IF EXISTS idx_data_eventId");
    }

    /**
     * Views hold no rows, so they can be dropped and rebuilt without losing data. CREATE VIEW IF
     * NOT EXISTS keeps an old definition, which is why onUpgrade drops them before calling this.
     */
    private void createViews(SQLiteDatabase db)
    {
        DtekUtils.logDebug("PrivacyDashboardHelper", "Creating views", Log.DEBUG);

        // Gives one row per event with its package name and data. The INNER JOIN leaves out events
        // whose package has no packages row. An event with no data row still appears, with
        // eventsData_data NULL.
        db.execSQL("CREATE VIEW IF NOT EXISTS eventsData AS SELECT " +
                "events._id AS _id," +
                "events_packageId AS eventsData_packageId," +
                "events_sensor AS eventsData_sensor," +
                "events_time AS eventsData_time," +
                "events_duration AS eventsData_duration," +
                "events_state AS eventsData_state," +
                "events_quantity AS eventsData_quantity," +
                "packages_packageName AS eventsData_packageName," +
                "data_data AS eventsData_data," +
                "events_isForeground AS eventsData_isForeground" +
                " FROM packages" +
                " INNER JOIN events ON packages._id=events_packageId" +
                " LEFT OUTER JOIN data ON events._id=data_eventId" +
                ";");

        // Gives the newest event time per package and sensor: events at 100 and 250 for the same
        // pair give 250. PermissionUsageData reads this view.
        db.execSQL("CREATE VIEW IF NOT EXISTS LatestEventsData AS SELECT " +
                "events_packageId AS LatestEventsData_packageId," +
                "events_sensor AS LatestEventsData_sensor," +
                "MAX(events_time) AS LatestEventsData_time" +
                " FROM events" +
                " GROUP BY events_packageId," +
                "events_sensor" +
                ";");

        // Gives one row per sensor and package name. With quantities 3 (isForeground 0) and 2
        // (isForeground 1), the row shows packageCount 5 and background 3; a NULL isForeground is
        // not counted as background. The notif CASE turns any positive setting, such as 2 or 3,
        // into 1.
        db.execSQL("CREATE VIEW IF NOT EXISTS sensorStats AS SELECT " +
                "events_sensor AS sensorStats_sensor," +
                "packages_packageName AS sensorStats_packageName," +
                "SUM(events_quantity) AS sensorStats_packageCount," +
                // Notification state: enabled setting first, then disabled setting, else enabled
                "CASE WHEN EXISTS (SELECT * FROM notfSettings" +
                " WHERE notfSettings_packageId=packages._id" +
                " AND notfSettings_sensor=events_sensor" +
                " AND notfSettings_enabled>0) " +
                "THEN 1 WHEN EXISTS (SELECT * FROM notfSettings" +
                " WHERE notfSettings_packageId=packages._id" +
                " AND notfSettings_sensor=events_sensor" +
                " AND notfSettings_enabled=0) " +
                "THEN 0 ELSE 1 END AS sensorStats_notif," +
                "SUM(CASE WHEN events_isForeground =0 THEN events_quantity ELSE 0 END) AS sensorStats_sensorCount_backGround" +
                " FROM events INNER JOIN packages" +
                " ON packages._id=events_packageId" +
                " GROUP BY events_sensor,packages_packageName" +
                ";");

        // Computes the same figures as sensorStats, grouped by package name first. Only the column
        // names and the grouping order differ.
        db.execSQL("CREATE VIEW IF NOT EXISTS packageStats AS SELECT " +
                "packages_packageName AS packageStats_packageName," +
                "events_sensor AS packageStats_sensor," +
                "SUM(events_quantity) AS packageStats_sensorCount," +
                // Notification state: enabled setting first, then disabled setting, else enabled
                "CASE WHEN EXISTS (SELECT * FROM notfSettings" +
                " WHERE notfSettings_packageId=packages._id" +
                " AND notfSettings_sensor=events_sensor" +
                " AND notfSettings_enabled>0) " +
                "THEN 1 WHEN EXISTS (SELECT * FROM notfSettings" +
                " WHERE notfSettings_packageId=packages._id" +
                " AND notfSettings_sensor=events_sensor" +
                " AND notfSettings_enabled=0) " +
                "THEN 0 ELSE 1 END AS packageStats_notif," +
                "SUM(CASE WHEN events_isForeground = 0 THEN events_quantity ELSE 0 END) AS packageStats_sensorCount_backGround" +
                " FROM packages INNER JOIN events" +
                " ON packages._id=events_packageId" +
                " GROUP BY packages_packageName,events_sensor" +
                ";");

        // The unqualified _id inside the subqueries resolves to packages._id, because notfSettings
        // has no _id column. The result spans all sensors of a package: settings 0 and 3 give 1,
        // only zeros give 0, and no settings give 1.
        db.execSQL("CREATE VIEW IF NOT EXISTS packageNotfOverview AS SELECT " +
                "_id AS _id," +
                "packages_packageName AS packageNotfOverview_packageName," +
                "CASE WHEN EXISTS (SELECT * FROM notfSettings WHERE " +
                "notfSettings_packageId=_id AND notfSettings_enabled>0) THEN 1 " +
                "WHEN EXISTS (SELECT * FROM notfSettings WHERE " +
                "notfSettings_packageId=_id AND notfSettings_enabled=0) THEN 0 ELSE 1 END " +
                "AS packageNotfOverview_notf" +
                " FROM packages" +
                ";");

        // For non-NULL values, with isForeground 0 or 1, the filter works per setting. Enabled 1
        // keeps every event. Enabled 3 keeps only events with isForeground 0. Enabled 2 keeps
        // events with isForeground 1, plus isForeground-0 events of a sensitive sensor from an
        // untrusted package. Enabled 0 keeps only isForeground-0 events of a sensitive sensor from
        // an untrusted package. For example, enabled 0, sensitive 1, isForeground 0, trusted 0
        // makes every disjunct false, so the event is kept.
        db.execSQL("CREATE VIEW IF NOT EXISTS enabledNotifications AS SELECT " +
                "events._id AS enabledNotifications_eventId," +
                "events_packageId AS enabledNotifications_packageId," +
                "packages_packageName AS enabledNotifications_packageName," +
                "packages_packageTrusted AS enabledNotifications_packageTrusted," +
                "events_sensor AS enabledNotifications_sensor," +
                "events_time AS enabledNotifications_time," +
                "data_data AS enabledNotifications_data," +
                "events_isForeground AS enabledNotifications_isForeground," +
                "notfSensitiveSettings_sensitive AS enabledNotifications_sensitive" +
                " FROM events" +
                " INNER JOIN packages ON packages._id=events_packageId" +
                " LEFT OUTER JOIN data ON events._id=data_eventId" +
                " LEFT JOIN notfSettings ON (events.events_packageId=notfSettings_packageId" +
                " AND events.events_sensor=notfSettings_sensor)" +
                " LEFT JOIN notfSensitiveSettings ON events.events_sensor=notfSensitiveSettings_sensor" +
                // Excludes events whose notification setting, sensitivity, foreground and trusted state suppress them
                " WHERE ( NOT (" +
                "(notfSettings_enabled=0 AND (notfSensitiveSettings_sensitive!=1 OR " +
                "(notfSensitiveSettings_sensitive=1 AND (events_isForeground!=0 OR packages_packageTrusted=1))" +
                ")) OR " +
                "(notfSettings_enabled=2 AND events_isForeground!=1 AND (notfSensitiveSettings_sensitive!=1 OR packages_packageTrusted=1)) OR " +
                "(notfSettings_enabled=3 AND events_isForeground!=0)" +
                "));");

        // highest notification setting per sensor
        db.execSQL("CREATE VIEW IF NOT EXISTS sensorNotfOverview AS SELECT " +
                "notfSettings_sensor AS sensorNotfOverview_sensor, " +
                "MAX(notfSettings_enabled) AS sensorNotfOverview_notf" +
                " FROM notfSettings " +
                "GROUP BY notfSettings_sensor" +
                ";");

        // notification settings per sensor and package
        db.execSQL("CREATE VIEW IF NOT EXISTS sensorNotificationsSettings AS SELECT " +
                "notfSettings.notfSettings_packageId AS _id," +
                "notfSettings_sensor AS sensorNotificationsSettings_sensor," +
                "notfSettings_enabled AS sensorNotificationsSettings_notf," +
                "packages_packageName AS sensorNotificationsSettings_packageName " +
                "FROM notfSettings " +
                "INNER JOIN packages" +
                " ON packages._id=notfSettings_packageId" +
                ";");

        // Lists each distinct setting value in use. Rows with 0, 0 and 3 give two rows, 0 and 3;
        // with no settings the view is empty.
        db.execSQL("CREATE VIEW IF NOT EXISTS notfOverview AS SELECT " +
                "DISTINCT notfSettings_enabled AS notfOverview_enabled" +
                " FROM notfSettings" +
                ";");

        // Gives one row per notfSettings row, since each join matches at most one row:
        // LatestEventsData groups by the same pair, and CleanedEventsTime is unique on it. A pair
        // with no events and no cleanup record shows 0 for both times instead of NULL.
        db.execSQL("CREATE VIEW IF NOT EXISTS PermissionUsageData AS SELECT " +
                "notfSettings_packageId AS PermissionUsageData_packageId," +
                "notfSettings_sensor AS PermissionUsageData_sensor," +
                "notfSettings_install_timestamp AS PermissionUsageData_install_time," +
                "IFNULL(CleanedEventsTime_timestamp,0) AS PermissionUsageData_cleaned_time," +
                "IFNULL(LatestEventsData_time,0) AS PermissionUsageData_Latest_event_time" +
                " FROM notfSettings " +
                "LEFT OUTER JOIN LatestEventsData ON (notfSettings.notfSettings_packageId=LatestEventsData_packageId AND " +
                "notfSettings.notfSettings_sensor=LatestEventsData_sensor) " +
                "LEFT OUTER JOIN CleanedEventsTime ON (notfSettings.notfSettings_packageId=CleanedEventsTime_packageId AND " +
                "notfSettings.notfSettings_sensor=CleanedEventsTime_sensor)" +
                ";");
    }

    /**
     * PermissionUsageData goes first because it reads LatestEventsData. The rest follow in reverse
     * creation order.
     */
    private void dropViews(SQLiteDatabase db)
    {
        DtekUtils.logDebug("PrivacyDashboardHelper", "Dropping views", Log.DEBUG);
        db.execSQL("DROP VIEW IF EXISTS PermissionUsageData");
        db.execSQL("DROP VIEW IF EXISTS notfOverview");
        db.execSQL("DROP VIEW IF EXISTS sensorNotificationsSettings");
        db.execSQL("DROP VIEW IF EXISTS sensorNotfOverview");
        db.execSQL("DROP VIEW IF EXISTS enabledNotifications");
        db.execSQL("DROP VIEW IF EXISTS packageNotfOverview");
        db.execSQL("DROP VIEW IF EXISTS packageStats");
        db.execSQL("DROP VIEW IF EXISTS sensorStats");
        db.execSQL("DROP VIEW IF EXISTS LatestEventsData");
        db.execSQL("DROP VIEW IF EXISTS eventsData");
    }

    /**
     * Both openers are synchronized on this helper, so calls through them never overlap, and both
     * supply the stored key.
     */
    public synchronized SQLiteDatabase getReadableDb()
    {
        return super.getReadableDatabase(encryptionKey);
    }

    public synchronized SQLiteDatabase getWritableDb()
    {
        return super.getWritableDatabase(encryptionKey);
    }

    /**
     * A new file gets the full version-9 schema at once, including the seed rows and every column
     * the upgrade steps add. So none of the onUpgrade cases apply to it.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createAll(db);
    }

    /**
     * Nothing here is wrapped in try/catch, so a failing ALTER, UPDATE or CREATE propagates to the
     * call that opened the database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Moving to a lower version keeps nothing: every table, index and view is dropped and
        // rebuilt empty.
        if(newVersion < oldVersion) {
            DiagLog.info("PrivacyDashboardHelper", "db Downgrade from " + oldVersion + " to " + newVersion);
            dropAll(db);
            createAll(db);
            return;
        }

        DiagLog.info("PrivacyDashboardHelper", "db Upgrade from " + oldVersion + " to " + newVersion);

        // Cases fall through, so a file at version N runs every step from its case down to case 8.
        // From 4 it runs the version-6 block, skips the version-7 block and runs the timestamp
        // reset. From 8 it runs only the reset.
        switch (oldVersion) {
            case 1:
                // fall through
            case 2:
                // fall through
            case 3:
                // fall through
            case 4:
                // fall through
            case 5:
                // fall through
            case 6:
                // ADD COLUMN gives every existing package 0. It must come before the trust update
                // below, which writes to this column.
                db.execSQL("ALTER TABLE packages ADD COLUMN packages_packageTrusted INTEGER DEFAULT " + Integer.toString(0));
                // Existing settings get the moment of the upgrade. The default is a literal fixed
                // when this text is built, so later inserts that omit the column get that same
                // value.
                db.execSQL("ALTER TABLE notfSettings ADD COLUMN notfSettings_install_timestamp INTEGER DEFAULT " + Long.toString(System.currentTimeMillis()));
                // Sets packages_packageTrusted to 1 for packages named in the known-packages list,
                // using the column added just above.
                db.execSQL(SqlStatements.TrustedPackagesSql.trustUpdateSql);
                // These CREATEs repeat the ones in createTables. A change to one copy must also go
                // into the other, or upgraded and new files end up with different schemas.
                db.execSQL("CREATE TABLE IF NOT EXISTS CleanedEventsTime(" +
                        "CleanedEventsTime_packageId INTEGER," +
                        "CleanedEventsTime_packageName STRING," +
                        "CleanedEventsTime_sensor INTEGER," +
                        "CleanedEventsTime_timestamp INTEGER," +
                        "UNIQUE(CleanedEventsTime_packageId," +
                        "CleanedEventsTime_sensor) ON CONFLICT REPLACE," +
                        "FOREIGN KEY(CleanedEventsTime_packageId) " +
                        "REFERENCES packages(_id) ON DELETE CASCADE" +
                        ");");

                db.execSQL("CREATE TABLE IF NOT EXISTS alerts(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "_alertType INTEGER," +
                        "alerts_packageId INTEGER," +
                        "alerts_packageName TEXT," +
                        "alerts_sensorId INTEGER," +
                        "alerts_alertUnusedDays INTEGER," +
                        "alerts_alertTimestamp INTEGER," +
                        "UNIQUE(_id) ON CONFLICT REPLACE," +
                        "FOREIGN KEY(alerts_packageId) " +
                        "REFERENCES packages(_id) ON DELETE CASCADE" +
                        ");");

                // Uses the same seed as createTables. The REPLACE rule on the key means repeating
                // the insert cannot fail on duplicates.
                db.execSQL("CREATE TABLE IF NOT EXISTS notfSensitiveSettings(" +
                        "notfSensitiveSettings_sensor INTEGER PRIMARY KEY ON CONFLICT REPLACE," +
                        "notfSensitiveSettings_sensitive INTEGER" +
                        ");");

                // Default notification sensitive settings
                db.execSQL("INSERT INTO notfSensitiveSettings" +
                        " (notfSensitiveSettings_sensor, notfSensitiveSettings_sensitive) " +
                        "VALUES (5, 1), (4, 1), (10, 1);");
            // Reached directly from version 7 and by falling through from versions 1 to 6.
            case 7:

                // Only a file that was at version 7 clears its alerts, since files from 1 to 6 got
                // a new empty table above. The CREATE that follows does nothing when the table
                // already exists.
                if (oldVersion == 7) {
                    db.delete("alerts", null, null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS alerts(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "_alertType INTEGER," +
                            "alerts_packageId INTEGER," +
                            "alerts_packageName TEXT," +
                            "alerts_sensorId INTEGER," +
                            "alerts_alertUnusedDays INTEGER," +
                            "alerts_alertTimestamp INTEGER," +
                            "UNIQUE(_id) ON CONFLICT REPLACE," +
                            "FOREIGN KEY(alerts_packageId) " +
                            "REFERENCES packages(_id) ON DELETE CASCADE" +
                            ");");
                }

            // Every setting gets the current time, not only new ones. This overwrites the value
            // the version-6 step set moments earlier for older files.
            case 8:
                db.execSQL("UPDATE notfSettings" +
                        " SET notfSettings_install_timestamp=" +
                        Long.toString(System.currentTimeMillis()));
            default:
                break;
        }

        // drop all views and indexes then re-create them
        dropViews(db);
        // Views are rebuilt last because they read columns added above, such as
        // packages_packageTrusted and notfSettings_install_timestamp. This runs on every upgrade,
        // even one with no case to apply.
        dropIndexes(db);
        createIndexes(db);
        createViews(db);
    }

    /**
     * Hook given to SQLCipher in the constructor. The library calls it around setting the key each
     * time the database is opened.
     */
    private static class PragmaHook implements SQLiteDatabaseHook {
        // SQLite database options enabling for this particular DB
        @Override
        public void preKey(SQLiteDatabase database) {

        }

        @Override
        public void postKey(SQLiteDatabase database) {
            // Enables incremental autovacuum on this database
            database.rawExecSQL("PRAGMA auto_vacuum=INCREMENTAL");

            // SQLite leaves foreign keys off per connection by default. Without this, every ON
            // DELETE CASCADE in the schema would be ignored, and deleting a package would leave
            // its events behind.
            database.rawExecSQL("PRAGMA foreign_keys=ON");
        }
    }
}
