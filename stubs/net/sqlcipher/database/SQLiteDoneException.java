// Stand-in for SQLCipher's "no row" error (net.sqlcipher.database.SQLiteDoneException): a
// single-value query found no row.
package net.sqlcipher.database;

/**
 * A statement that should give one row gave none.
 */
public class SQLiteDoneException extends SQLiteException {

    public SQLiteDoneException() {
        super();
    }

    public SQLiteDoneException(String message) {
        super(message);
    }

    public SQLiteDoneException(String message, Throwable cause) {
        super(message, cause);
    }
}
