// Stand-in for SQLCipher's database utilities (net.sqlcipher.DatabaseUtils).
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Helpers over a SQLCipher database.
 */
public class DatabaseUtils {

    /**
     * Runs a query and returns the first column of its first row as a long. The arguments are
     * bound as strings. Throws SQLiteDoneException when the query returns no row.
     */
    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        SQLiteStatement statement = db.compileStatement(query);
        try {
            if (selectionArgs != null) {
                for (int i = 0; i < selectionArgs.length; i++) {
                    statement.bindString(i + 1, selectionArgs[i]);
                }
            }
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }
}
