// Stand-in for SQLCipher's compiled statement (net.sqlcipher.database.SQLiteStatement): wraps
// Android's own (final) SQLiteStatement and reports its errors as this package's exceptions.
package net.sqlcipher.database;

/**
 * A compiled statement with bindable arguments (numbered from 1).
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public void bindLong(int index, long value) {
        try {
            statement.bindLong(index, value);
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    public void bindDouble(int index, double value) {
        try {
            statement.bindDouble(index, value);
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    public void bindString(int index, String value) {
        try {
            // A null value binds SQL NULL in this stub, whereas SQLCipher's bindString throws
            // IllegalArgumentException for a null value.
            if (value == null) {
                statement.bindNull(index);
            } else {
                statement.bindString(index, value);
            }
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    /**
     * The first column of the first row; SQLiteDoneException when there is no row.
     */
    public long simpleQueryForLong() {
        try {
            return statement.simpleQueryForLong();
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    /**
     * Runs an INSERT and returns the new row id, or -1 when no row was inserted.
     */
    public long executeInsert() {
        try {
            return statement.executeInsert();
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    /**
     * Runs an UPDATE or DELETE and returns the number of rows changed.
     */
    public int executeUpdateDelete() {
        try {
            return statement.executeUpdateDelete();
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    public void close() {
        statement.close();
    }
}
