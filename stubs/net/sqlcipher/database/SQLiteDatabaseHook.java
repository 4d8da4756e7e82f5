// Stand-in for SQLCipher's open hook (net.sqlcipher.database.SQLiteDatabaseHook): code run on
// every open of a database, before and after its key is applied.
package net.sqlcipher.database;

/**
 * Called on every open of a database by SQLiteOpenHelper.
 */
public interface SQLiteDatabaseHook {

    /**
     * Runs before the key is applied.
     */
    void preKey(SQLiteDatabase database);

    /**
     * Runs after the key is applied, when the file can be read.
     */
    void postKey(SQLiteDatabase database);
}
