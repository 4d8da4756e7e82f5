// Stand-in for SQLCipher's in-memory cursor (net.sqlcipher.MatrixCursor): rows added one by one.
package net.sqlcipher;

/**
 * A cursor over rows held in memory; Android's MatrixCursor does the work.
 */
public class MatrixCursor extends android.database.MatrixCursor implements Cursor {

    public MatrixCursor(String[] columnNames) {
        super(columnNames);
    }
}
