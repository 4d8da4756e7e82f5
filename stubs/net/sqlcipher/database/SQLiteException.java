// Stand-in for SQLCipher's SQLite error (net.sqlcipher.database.SQLiteException): what the
// database reports when a statement fails.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/**
 * A SQLite error.
 */
public class SQLiteException extends SQLException {

    public SQLiteException() {
        super();
    }

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
