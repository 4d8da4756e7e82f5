/*
 * Opens the app's SQLCipher dashboard database on a background thread, using the stored key to
 * decide whether the existing file can be opened or everything must start over with a fresh key.
 * initialize chooses the key path, optionally copies packages and notification settings out of the
 * previous encrypted database, then deletes the legacy database files and returns the helper.
 * doInBackground runs initialize and then notifyListener on the worker thread, so the
 * ResultListener receives the helper before onPostExecute runs. The database object opened during
 * setup is closed before the helper is handed back.
 */
package com.garrobex.privacydashboard.content;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.security.ProtectedStorage;

import java.io.File;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * This agent cleans up DTEK's old databases and initializes the current one.
 * It supports migrating data from the previous encrypted database.
 * The agent is intended to run on a background thread.
 */
public class DatabaseInitializeTask extends AsyncTask<Context, Void, DashboardDatabaseHelper> {

    /**
     * Interface to be notified when the agent finishes working.
     */
    interface ResultListener {
        /**
         * Called when the task has finished.
         * @param helper An object to help access the database (or null if no context was given).
         */
        void onResult(DashboardDatabaseHelper helper);
    }

    /**
     * Set once in the constructor and may be null; in that case the result is only delivered
     * through the AsyncTask return value.
     */
    private final ResultListener listener;

    /**
     * Creates an object to initialize or recover the database
     * @param listener an optional result listener or null
     */
    public DatabaseInitializeTask(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Copies package rows and notification-setting rows from the old database into the new one
     * inside a single transaction on the destination. It acts only when both target tables are
     * empty, so a repeat call after a successful copy inserts nothing.
     */
    private void migrateData(SQLiteDatabase to, SQLiteDatabase from) {
        final String PACKAGES_TABLE = "packages";
        final String[] PACKAGES_PROJECTION = {
                "_id",
                "packages_uid",
                "packages_packageName"
        };
        final String NOTIFICATIONS_TABLE = "notfSettings";
        final String[] NOTIFICATIONS_PROJECTION = {
                "notfSettings_packageId",
                "notfSettings_sensor",
                "notfSettings_enabled"
        };

        try {
            to.beginTransaction();
            // Deferring foreign key checks until commit lets notfSettings rows reference package
            // ids regardless of the order in which rows are inserted within this transaction.
            to.rawExecSQL("PRAGMA defer_foreign_keys=ON");

            // initialize only if there is no data yet
            long existingPackages = DatabaseUtils.longForQuery(to, "SELECT COUNT(*) FROM " + PACKAGES_TABLE, null);
            long existingNotifications = DatabaseUtils.longForQuery(to, "SELECT COUNT(*) FROM " + NOTIFICATIONS_TABLE, null);
            // Both counts must be zero; if either table already has rows, the transaction ends
            // without being marked successful and nothing is copied.
            if (existingPackages == 0 && existingNotifications == 0) {
                DtekUtils.logDebug("DatabaseInitializeTask", "migrating data", 1);

                Cursor data_packages = from.query(PACKAGES_TABLE, PACKAGES_PROJECTION, null, null, null, null, null);
                if (data_packages != null) {
                    try {
                        int idColumn = data_packages.getColumnIndex("_id");
                        int uidColumn = data_packages.getColumnIndex("packages_uid");
                        int nameColumn = data_packages.getColumnIndex("packages_packageName");
                        while(data_packages.moveToNext()) {
                            ContentValues values = new ContentValues();
                            // The original _id is kept so that the notfSettings_packageId values
                            // copied below still point at the same package rows.
                            values.put("_id", data_packages.getLong(idColumn));
                            values.put("packages_uid", data_packages.getLong(uidColumn));
                            values.put("packages_packageName", data_packages.getString(nameColumn));
                            values.put("packages_packageTrusted", 0); // set all as untrusted
                            to.insertOrThrow(PACKAGES_TABLE, null, values);
                        }
                    }
                    catch (RuntimeException e) {
                        // A runtime error ends the package loop but is swallowed here. The
                        // notification copy still runs, and the transaction is still marked
                        // successful with the rows inserted so far.
                        DtekUtils.logError("DatabaseInitializeTask", "migration failed", e);
                    }
                    finally {
                        data_packages.close();
                    }
                }

                Cursor data_notifications = from.query(NOTIFICATIONS_TABLE, NOTIFICATIONS_PROJECTION, null, null, null, null, null);
                if (data_notifications != null) {
                    try {
                        int packageIdColumn = data_notifications.getColumnIndex("notfSettings_packageId");
                        int sensorColumn = data_notifications.getColumnIndex("notfSettings_sensor");
                        int enabledColumn = data_notifications.getColumnIndex("notfSettings_enabled");
                        while (data_notifications.moveToNext()) {
                            ContentValues values = new ContentValues();
                            values.put("notfSettings_packageId", data_notifications.getLong(packageIdColumn));
                            values.put("notfSettings_sensor", data_notifications.getLong(sensorColumn));
                            // The sensor and enabled values are read and written as longs, so the
                            // stored integers are copied unchanged.
                            values.put("notfSettings_enabled", data_notifications.getLong(enabledColumn));
                            to.insertOrThrow(NOTIFICATIONS_TABLE, null, values);
                        }
                    }
                    catch (RuntimeException e) {
                        DtekUtils.logError("DatabaseInitializeTask", "migration failed", e);
                    }
                    finally {
                        data_notifications.close();
                    }
                }

                // Reached only when the empty-table check passed; endTransaction in the finally
                // block then commits, and otherwise it rolls back.
                to.setTransactionSuccessful();
            }
        }
        catch (RuntimeException e) {
            DtekUtils.logError("DatabaseInitializeTask", "migration failed", e);
        }
        finally {
            to.endTransaction();
        }
    }

    /**
     * Resolves the name against the app's database directory through getDatabasePath, so callers
     * pass a bare file name.
     */
    private boolean databaseExists(Context context, String path) {
        File file = context.getDatabasePath(path);
        return file.exists();
    }

    private void deleteDatabase(Context context, String path) {
        File file = context.getDatabasePath(path);
        if (file.exists()) {
            DtekUtils.logDebug("DatabaseInitializeTask", "deleting database: " + path, 1);
            // The result of delete is not checked; a file that cannot be removed stays in place
            // without an error.
            file.delete();
        }
    }

    /**
     * Returns null only when no context is given; otherwise it returns a helper for either the
     * existing database or a freshly keyed one. Example: if a stored key and the old file both
     * exist and the open succeeds, no reset happens and the old rows are copied using that same
     * key.
     */
    protected DashboardDatabaseHelper initialize(Context ... contexts) {
        if (contexts == null || contexts.length == 0) {
            DtekUtils.logDebug("DatabaseInitializeTask", "no context provided for cleanup", 1);
            return null;
        }
        // Only the first context is used, and every database path below is resolved against the
        // context returned by getProtectedContext.
        Context context = DtekUtils.getProtectedContext(contexts[0]);

        ProtectedStorage storage = new ProtectedStorage(context);

        boolean recreate = false;

        DashboardDatabaseHelper helper = null;
        SQLiteDatabase current = null;

        // The SQLCipher native libraries must be loaded before any database below is opened.
        SQLiteDatabase.loadLibs(context);

        String sql_key = storage.getSqlKey();
        boolean old_exists = databaseExists(context, "privacydashboard_encrypted2.db");
        if (sql_key == null) {
            // key was never generated
            if (old_exists) {
                // don't try to migrate
                DtekUtils.logDebug("DatabaseInitializeTask", "data migration is not possible", 1);
                // The old file is opened with sql_key further down, so a null key leaves nothing
                // to open it with.
                old_exists = false;
            }
            recreate = true;
        }
        if (!recreate) {
            // the key was generated
            // try if the key matches
            try {
                // Opening with the stored key is the test: a key that does not open the current
                // file throws, and that exception sends the code down the recreate path.
                helper = new DashboardDatabaseHelper(context, sql_key);
                current = helper.getWritableDb();
            }
            catch (RuntimeException e) {
                DtekUtils.logError("DatabaseInitializeTask", "stale key?", e);
                recreate = true;
            }
        }
        if (recreate) {
            DtekUtils.logDebug("DatabaseInitializeTask", "initializing database", 1);
            if (current != null) {
                current.close();
            }
            // dtek1.db is removed before ProtectedStorage.reset, so nothing encrypted under the
            // discarded key remains under that name.
            deleteDatabase(context, "dtek1.db");
            // generate a new key and open the database with it
            ProtectedStorage.reset(context);
            // storage is the instance created before the reset; getSqlKey is called again here to
            // obtain the key that exists after ProtectedStorage.reset.
            String new_key = storage.getSqlKey();
            helper = new DashboardDatabaseHelper(context, new_key);
            current = helper.getWritableDb();
        }
        // Migration uses the original stored key, not new_key. It can therefore still run after a
        // stale-key recreate, as long as that key opens the previous file; a failed open is logged
        // and skipped.
        if (old_exists && sql_key != null) {
            // attempt to migrate data from the previous database
            try {
                // Opened read-only, since this path only reads from the old file, which is deleted
                // a few steps later.
                SQLiteDatabase old_data = SQLiteDatabase.openDatabase(context.getDatabasePath("privacydashboard_encrypted2.db").getPath(), sql_key, null, SQLiteDatabase.OPEN_READONLY);
                if (current != null && old_data != null) {
                    try {
                        migrateData(current, old_data);
                    }
                    catch (RuntimeException e) {
                        DtekUtils.logError("DatabaseInitializeTask", "migration failed", e);
                    }
                    finally {
                        old_data.close();
                    }
                }
            }
            catch (RuntimeException e) {
                DtekUtils.logError("DatabaseInitializeTask", "migration failed", e);
            }
        }
        // This handle is closed before returning; callers get the helper, not this database
        // object.
        if (current != null) {
            current.close();
        }

        // cleanup
        deleteDatabase(context, "privacydashboard.db");
        // The legacy files are deleted whether or not the migration succeeded, so a failed copy is
        // not retried on a later run.
        deleteDatabase(context, "privacydashboard_encrypted.db");
        deleteDatabase(context, "privacydashboard_encrypted2.db");

        return helper;
    }

    /**
     * Called from doInBackground, so the listener runs on the worker thread. A caller blocked in
     * the provider's awaitDatabase on the main thread is released without the main looper.
     */
    protected void notifyListener(DashboardDatabaseHelper helper) {
        // The base onPostExecute receives the helper before the listener does; the framework calls
        // onPostExecute again with the returned value on the main thread afterwards.
        super.onPostExecute(helper);
        if (listener != null) {
            listener.onResult(helper);
        }
    }

    /**
     * The context varargs pass straight through to initialize; when none are given, both the
     * listener and the task result receive null.
     */
    @Override
    protected DashboardDatabaseHelper doInBackground(Context ... context) {
        DashboardDatabaseHelper helper = initialize(context);
        notifyListener(helper);
        return helper;
    }
}
