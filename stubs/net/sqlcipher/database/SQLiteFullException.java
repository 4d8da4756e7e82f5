// Stand-in for SQLCipher's "database or disk is full" error (net.sqlcipher.database.SQLiteFullException).
package net.sqlcipher.database;

/**
 * The database or the disk is full.
 */
public class SQLiteFullException extends SQLiteException {

    public SQLiteFullException() {
        super();
    }

    public SQLiteFullException(String message) {
        super(message);
    }

    public SQLiteFullException(String message, Throwable cause) {
        super(message, cause);
    }
}
