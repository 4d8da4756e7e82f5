/*
 * An image view that switches between an active and an inactive drawable. setResources must run
 * first to give it both resource ids and the inactive image; showActive and showInactive then
 * change the image only when it differs.
 */
package com.garrobex.privacydashboard.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PageIndicatorMarker extends ImageView {
    private int activeResId;
    private int inactiveResId;
    /**
     * Resource shown now, compared against the target so that a repeated call does not reload the
     * same drawable.
     */
    private int currentResId;

    public PageIndicatorMarker(Context context) {
        this(context, null);
    }

    public PageIndicatorMarker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicatorMarker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    void showActive() {
        if (currentResId != activeResId) {
            setImageResource(activeResId);
            currentResId = activeResId;
        }
    }

    void setResources(int active, int inactive) {
        activeResId = active;
        inactiveResId = inactive;

        setImageResource(inactiveResId);
        currentResId = inactiveResId;
    }

    void showInactive() {
        if (currentResId != inactiveResId) {
            setImageResource(inactiveResId);
            currentResId = inactiveResId;
        }
    }
}
