/*
 * Interleaves header entries with the rows of a cursor in one list. A subclass returns a map from
 * list positions to header objects, and the adapter keeps it in sectionMap. Every list position is
 * translated by counting the headers before it. The map is rebuilt whenever a different cursor
 * arrives through the constructor or swapCursor, so it always matches the current cursor. getView
 * creates and binds header or row views through the abstract methods, moving the cursor to the
 * translated row first.
 */
package com.garrobex.privacydashboard.widgets;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.TreeMap;

/**
 * CursorAdapter that shows section headers between the cursor's rows. Subclasses place the headers
 * with buildSectionMap and create and bind the header and row views. List positions count headers
 * and rows together; view type 0 is a header, view type 1 a cursor row.
 */
public abstract class SectionCursorAdapter extends CursorAdapter {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    /**
     * List positions of the headers, mapped to the header objects given to the header views.
     */
    private TreeMap<Integer, Object> sectionMap = new TreeMap<Integer, Object>();

    public SectionCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        // buildSectionMap runs here before the subclass's constructor body and field initializers,
        // so it must not rely on them.
        buildSections(c);
    }

    /**
     * Creates the view of a section header.
     */
    protected abstract View newHeaderView(Context context, Object header, ViewGroup parent);

    /**
     * Fills a header view for the header object at the given list position.
     */
    protected abstract void bindHeaderView(View view, Context context, Object header, int position);

    /**
     * Creates the view of a cursor row.
     */
    protected abstract View newItemView(Context context, Cursor cursor, ViewGroup parent);

    /**
     * Fills a row view from the cursor, which stands on the row shown at the given list position.
     */
    protected abstract void bindItemView(View view, Context context, Cursor cursor, int listPosition);

    /**
     * Returns the header positions in the combined list mapped to their header objects. The cursor
     * is handed over before its first row, so reading with moveToNext() visits every row.
     */
    protected abstract TreeMap<Integer, Object> buildSectionMap(Cursor cursor);

    private void buildSections(Cursor cursor) {
        if (cursor == null) {
            sectionMap = new TreeMap<Integer, Object>();
            return;
        }
        // Rewinds so that buildSectionMap's moveToNext loop starts at the first row even if the
        // cursor was read before.
        cursor.moveToPosition(-1);
        TreeMap<Integer, Object> sections = buildSectionMap(cursor);
        // A null map is treated as having no headers.
        sectionMap = (sections != null) ? sections : new TreeMap<Integer, Object>();
    }

    /**
     * Replaces the cursor without closing the old one (its loader owns it) and rebuilds the
     * sections.
     */
    public void updateCursor(Cursor cursor) {
        swapCursor(cursor);
    }

    /**
     * The sections are rebuilt before the parent adapter notifies its observers, so the list reads
     * the new count. changeCursor goes through here as well.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The same cursor keeps its map, so passing it again does not call buildSectionMap.
        if (newCursor != getCursor()) {
            buildSections(newCursor);
        }
        return super.swapCursor(newCursor);
    }

    private boolean isHeader(int position) {
        return sectionMap.containsKey(position);
    }

    /**
     * Cursor row shown at a list position: the position less the headers placed before it.
     */
    private int cursorPosition(int position) {
        // For example, with headers at 0 and 3, position 4 has two headers before it and shows row
        // 2, and position 1 shows row 0.
        return position - sectionMap.headMap(position).size();
    }

    @Override
    public int getCount() {
        int rows = super.getCount();
        // Headers never show on their own: an empty cursor gives 0 entries. With 5 rows and 2
        // headers the count is 7, so header keys must lie within that combined range.
        return (rows > 0) ? rows + sectionMap.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (isHeader(position)) {
            return sectionMap.get(position);
        }
        return super.getItem(cursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        if (isHeader(position)) {
            // Headers have no row id.
            return 0;
        }
        return super.getItemId(cursorPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Returns 0 for a header, 1 for a row and -1 (ignored type) for a position outside the list,
     * so callers may look one position past the end.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < 0 || position >= getCount()) {
            return android.widget.AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be clicked or selected.
        return !isHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // mDataValid is false when there is no cursor or after it was invalidated.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        View view = convertView;
        // A recycled convertView matches this position's type, because getItemViewType separates
        // the recycling pools.
        if (isHeader(position)) {
            Object header = sectionMap.get(position);
            if (view == null) {
                view = newHeaderView(mContext, header, parent);
            }
            bindHeaderView(view, mContext, header, position);
        } else {
            // The cursor is moved to the translated row before newItemView and bindItemView read
            // it.
            if (!mCursor.moveToPosition(cursorPosition(position))) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            if (view == null) {
                view = newItemView(mContext, mCursor, parent);
            }
            // The list position, not the cursor row, is passed on.
            bindItemView(view, mContext, mCursor, position);
        }
        return view;
    }

    /**
     * Used only for drop-down views; rows are created as in getView.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return newItemView(context, cursor, parent);
    }

    /**
     * Used only for drop-down views; the cursor position stands in for the list position.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Header offsets are not counted here, since the cursor's own position is passed.
        bindItemView(view, context, cursor, cursor.getPosition());
    }
}
