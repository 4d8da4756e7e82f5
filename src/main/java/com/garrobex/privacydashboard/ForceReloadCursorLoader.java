/*
 * Loads a Cursor on a background thread through the content resolver, passes it to the subclass's
 * processCursor to be rewritten, and keeps the delivered cursor until it is replaced or the loader
 * is reset. The observer made in the constructor is registered on each delivered cursor, so a
 * content change forces a fresh load. The background query and cancelLoadInBackground share
 * cancellationSignal under the loader's own lock. deliverCursor, onStartLoading and onReset manage
 * the cached cursor and close whichever one is superseded.
 */
package com.garrobex.privacydashboard;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

/**
 * A CursorLoader which forces a load of the data whenever the observer (created with the loader) is updated.
 */
public abstract class ForceReloadCursorLoader extends AsyncTaskLoader<Cursor> {

    /**
     * Registered on every result cursor; when the underlying data changes it calls back into the
     * loader, which reloads if it is started.
     */
    final Loader<Cursor>.ForceLoadContentObserver observer;
    Uri uri;
    String[] projection;
    String selection;
    String[] selectionArgs;
    String sortOrder;
    /**
     * Last cursor delivered; held so onStartLoading can redeliver it without a new query, and so
     * it can be closed when replaced or reset.
     */
    Cursor cursor;
    /**
     * Non-null only while a query runs; it lets cancelLoadInBackground abort that query from
     * another thread.
     */
    CancellationSignal cancellationSignal;

    public ForceReloadCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context);
        this.observer = new Loader.ForceLoadContentObserver();
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    public Cursor loadCursorInBackground() {
        synchronized(this) {
            // Checked under the lock, so a cancel that arrives before the signal exists still
            // stops the load.
            if (isLoadInBackgroundCanceled())
                throw new OperationCanceledException();
            cancellationSignal = new CancellationSignal();
        }
        try {
            Cursor cursor = getContext().getContentResolver().query(uri, projection, selection,
                    selectionArgs, sortOrder, cancellationSignal);
            if (cursor != null) {
                try {
                    // Ensure the cursor window is filled
                    cursor.getCount();
                } catch (RuntimeException ex) {
                    cursor.close();
                    throw ex;
                }
                Cursor result = processCursor(cursor);
                try {
                    try {
                        // When processCursor returned the same cursor, clearing the local keeps
                        // the finally block from closing the cursor about to be returned;
                        // otherwise the source cursor is closed once the new one is ready.
                        if (result == cursor) {
                            cursor = null;
                        } else {
                            result.getCount(); // Ensure the cursor window is filled
                            // A derived cursor has no notification URI of its own, so it is
                            // pointed at the query URI to hear changes.
                            result.setNotificationUri(getContext().getContentResolver(), uri);
                        }
                        result.registerContentObserver(observer);
                    } catch (RuntimeException ex) {
                        result.close();
                        throw ex;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return result;
            }
            return null;
        } finally {
            synchronized(this) {
                // Cleared on every outcome, so a later cancel does not touch a finished query.
                cancellationSignal = null;
            }
        }
    }

    // Subclasses will implement this
    protected abstract Cursor processCursor(Cursor cursor);

    /* Runs on the UI thread */
    public void deliverCursor(Cursor cursor) {
        if (isReset()) {
            // An async query came in while the loader is reset
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // The previous cursor is closed only after the new one is delivered, and only if it is a
        // different, still open object, so redelivering the cached cursor never closes it.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    public void releaseCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();
        synchronized(this) {
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
            }
        }
    }

    @Override
    public void deliverResult(Cursor cursor) {
        deliverCursor(cursor);
    }

    @Override
    public Cursor loadInBackground() {
        return loadCursorInBackground();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        releaseCursor(cursor);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        cursor = null;
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null)
            deliverCursor(cursor);
        // takeContentChanged reports a change seen while stopped; with a cached cursor, the stale
        // data is shown first and then reloaded.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
