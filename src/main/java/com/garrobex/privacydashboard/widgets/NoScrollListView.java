/*
 * Measures the list as tall as all its rows by handing ListView a very large AT_MOST height,
 * whatever height the parent offered.
 */
package com.garrobex.privacydashboard.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures to the full height of its rows, so it can sit inside a ScrollView,
 * which does the scrolling.
 */
public class NoScrollListView extends ListView {

    public NoScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest AT_MOST size makes the list lay out every row.
        int expandedHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE >> 2 fits in the 30 size bits of a MeasureSpec, so the mode bits are
        // kept.
        super.onMeasure(widthMeasureSpec, expandedHeightSpec);
    }
}
