// Stand-in for SQLCipher's database (net.sqlcipher.database.SQLiteDatabase). SQLCipher's native
// library cannot load on a JVM, so this wraps Android's own (final) SQLiteDatabase: the file is
// plain SQLite, a password is taken and not used, and Android's errors are reported as this
// package's exceptions.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

/**
 * An open database. Every call hands on to the wrapped Android database.
 */
public class SQLiteDatabase {

    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    /**
     * Maker of query cursors. Only the default cursors are made here: a factory given to this
     * package is not consulted.
     */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase database;
    /**
     * Whether the open transaction was marked successful. Only the thread holding the transaction
     * (and with it the database's one write connection) sets or reads it.
     */
    private boolean markedSuccessful;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Loads the native libraries; Android's SQLite needs none, so nothing is done.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Opens the database file at path with Android's open flags; the password is not used.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        try {
            // Because no key is applied, any password opens the file here, unlike SQLCipher, where
            // a wrong key makes the database fail as "not a database".
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql) {
        try {
            database.execSQL(sql);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    /**
     * Runs one statement as it is, whether or not it returns rows (such as a PRAGMA), and
     * discards any rows.
     */
    public void rawExecSQL(String sql) {
        try {
            android.database.Cursor cursor = database.rawQuery(sql, null);
            try {
                cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return database.delete(table, whereClause, whereArgs);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        try {
            return new CipherCursor(database.query(table, columns, selection, selectionArgs,
                    groupBy, having, orderBy));
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return database.update(table, values, whereClause, whereArgs);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return database.insertOrThrow(table, nullColumnHack, values);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(database.compileStatement(sql));
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public void beginTransaction() {
        try {
            database.beginTransaction();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public void setTransactionSuccessful() {
        try {
            database.setTransactionSuccessful();
            markedSuccessful = true;
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    /**
     * Ends the transaction: commits it when marked successful, else rolls it back. A failed
     * rollback is only logged, so that the caller's own error (such as a full disk, after which
     * SQLite has already undone the transaction) is the one reported.
     */
    public void endTransaction() {
        boolean rollback = !markedSuccessful;
        markedSuccessful = false;
        try {
            database.endTransaction();
        } catch (RuntimeException e) {
            if (!rollback) {
                throw translate(e);
            }
            android.util.Log.w("SQLiteDatabase", "Rollback failed; the caller's error stands", e);
        }
    }

    public void close() {
        try {
            database.close();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    /**
     * Whether this wraps the given Android database.
     */
    boolean wraps(android.database.sqlite.SQLiteDatabase other) {
        return database == other;
    }

    /**
     * Android's SQL errors as this package's: full, done, any other SQLite error, any other SQL
     * error, each keeping Android's as its cause. Other exceptions, and this package's own, stay
     * as they are.
     */
    static RuntimeException translate(RuntimeException e) {
        if (e instanceof SQLException) {
            return e;
        } else if (e instanceof android.database.sqlite.SQLiteFullException) {
            return new SQLiteFullException(e.getMessage(), e);
        } else if (e instanceof android.database.sqlite.SQLiteDoneException) {
            return new SQLiteDoneException(e.getMessage(), e);
        } else if (e instanceof android.database.sqlite.SQLiteException) {
            return new SQLiteException(e.getMessage(), e);
        } else if (e instanceof android.database.SQLException) {
            return new SQLException(e.getMessage(), e);
        }
        return e;
    }
}
