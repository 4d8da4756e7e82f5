// Part of the SQLCipher stand-in (net.sqlcipher.database): the cursor a query returns, over
// Android's own, reporting Android's SQL errors as this package's exceptions.
package net.sqlcipher.database;

import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

/**
 * Query rows. Rows are read from the database when the cursor is counted or moved, so those calls
 * report errors as this package's exceptions.
 */
class CipherCursor extends CursorWrapper implements Cursor {

    CipherCursor(android.database.Cursor cursor) {
        super(cursor);
    }

    @Override
    public int getCount() {
        try {
            return super.getCount();
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    @Override
    public boolean move(int offset) {
        try {
            return super.move(offset);
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    @Override
    public boolean moveToPosition(int position) {
        try {
            return super.moveToPosition(position);
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    @Override
    public boolean moveToFirst() {
        try {
            return super.moveToFirst();
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    @Override
    public boolean moveToLast() {
        try {
            return super.moveToLast();
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    @Override
    public boolean moveToNext() {
        try {
            return super.moveToNext();
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    @Override
    public boolean moveToPrevious() {
        try {
            return super.moveToPrevious();
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }
}
