/*
 * Overrides measuring so the grid reports the full height of all its rows. GridView first measures
 * under a huge AT_MOST height. Then, when an adapter and a column layout exist, each adapter cell
 * is measured at the column width. The height is the sum of each row's tallest cell, plus vertical
 * spacing and list padding.
 */
package com.garrobex.privacydashboard.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * GridView that measures to the full height of its rows, so it can sit inside a ScrollView,
 * which does the scrolling. Rows may differ in height: each row counts with its tallest cell.
 */
public class NoScrollGridView extends GridView {

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest AT_MOST size makes the grid lay out every row.
        int expandedHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE >> 2 fits in the 30 size bits of a MeasureSpec, so the mode bits are
        // kept.
        super.onMeasure(widthMeasureSpec, expandedHeightSpec);

        // GridView counts every row with the height of the first cell; the real rows are summed
        // here instead.
        ListAdapter adapter = getAdapter();
        int columns = getNumColumns();
        // Before the first layout the column count or width may not be known; in that case
        // GridView's own height stands.
        if (adapter == null || columns <= 0 || getColumnWidth() <= 0) {
            return;
        }
        int cellWidthSpec = MeasureSpec.makeMeasureSpec(getColumnWidth(), MeasureSpec.EXACTLY);
        int cellHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = getListPaddingTop() + getListPaddingBottom();
        for (int first = 0; first < adapter.getCount(); first += columns) {
            int rowHeight = 0;
            for (int i = first; i < Math.min(first + columns, adapter.getCount()); i++) {
                // A new view is built for every cell on each measure, so the cost grows with the
                // adapter's size.
                View cell = adapter.getView(i, null, this);
                cell.measure(cellWidthSpec, cellHeightSpec);
                rowHeight = Math.max(rowHeight, cell.getMeasuredHeight());
            }
            // Spacing is added only between rows; for example, rows of 100 and 120 px with spacing
            // 8 and no padding give 228.
            height += rowHeight + (first > 0 ? getVerticalSpacing() : 0);
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }
}
