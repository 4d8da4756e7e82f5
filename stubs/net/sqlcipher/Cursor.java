// Stand-in for SQLCipher's cursor interface (net.sqlcipher.Cursor): the rows a query returns.
package net.sqlcipher;

/**
 * Rows of a query on a SQLCipher database.
 */
public interface Cursor extends android.database.Cursor {
}
