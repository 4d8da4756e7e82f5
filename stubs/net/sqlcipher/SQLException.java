// Stand-in for SQLCipher's SQL error (net.sqlcipher.SQLException). SQLCipher's native library cannot
// load on a JVM, so this package hands on to android.database.sqlite and reports its errors as
// these types.
package net.sqlcipher;

/**
 * An error in running SQL.
 */
public class SQLException extends android.database.SQLException {

    public SQLException() {
        super();
    }

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
