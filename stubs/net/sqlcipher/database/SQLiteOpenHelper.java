// Stand-in for SQLCipher's open helper (net.sqlcipher.database.SQLiteOpenHelper): opens, creates
// and upgrades a database by version through Android's own SQLiteOpenHelper, runs the
// SQLiteDatabaseHook on every open, and takes the password without using it (the file is plain
// SQLite).
package net.sqlcipher.database;

import android.content.Context;

/**
 * Opens a database on demand and keeps it at the given schema version. A subclass creates the
 * schema in onCreate and changes it in onUpgrade, which also receives downgrades (newVersion
 * lower than oldVersion). The database runs on one connection without write-ahead logging, so
 * per-connection settings made by the hook hold for every statement.
 */
public abstract class SQLiteOpenHelper {
    private final SQLiteDatabaseHook hook;
    private final OpenHelper openHelper;

    /**
     * The wrapper handed out for the database open now; replaced when Android opens it anew.
     */
    private SQLiteDatabase current;

    /**
     * @param factory not consulted: queries give the default cursors
     * @param hook    run on every open, or null
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                            SQLiteDatabaseHook hook) {
        this.hook = hook;
        this.openHelper = new OpenHelper(context, name, version);
        this.openHelper.setWriteAheadLoggingEnabled(false);
    }

    /**
     * The database, opened (and created or upgraded) if needed; read-only only when it cannot be
     * opened for writing. The password is not used.
     */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        try {
            // As with openDatabase, any password succeeds here, while SQLCipher fails to open a
            // keyed file with the wrong one.
            return wrap(openHelper.getReadableDatabase());
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    /**
     * The database opened for writing, created or upgraded if needed. The password is not used.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        try {
            return wrap(openHelper.getWritableDatabase());
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase database) {
        if (current == null || !current.wraps(database)) {
            current = new SQLiteDatabase(database);
        }
        return current;
    }

    /**
     * Android's helper, handing each step on to the outer helper.
     */
    private class OpenHelper extends android.database.sqlite.SQLiteOpenHelper {

        OpenHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        /**
         * Runs the hook on each open, before the schema version is checked. A hook that turned
         * foreign keys on also has Android keep them on, since Android resets that setting
         * whenever it reconfigures the connection.
         */
        @Override
        public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
            if (hook != null) {
                SQLiteDatabase database = wrap(db);
                // preKey and postKey run back to back here with no key applied between them,
                // unlike SQLCipher, which keys the database in between.
                hook.preKey(database);
                hook.postKey(database);
                if (android.database.DatabaseUtils.longForQuery(db, "PRAGMA foreign_keys", null) == 1) {
                    db.setForeignKeyConstraintsEnabled(true);
                }
            }
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }
    }
}
