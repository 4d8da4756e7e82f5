/*
 * Draws a horizontal bar whose filled part shows this view's event count as a share of the largest
 * count any meter has been given. maxCount is static and shared by every instance, so meters scale
 * against one another until resetMaxCount sets it back to 1. onDraw paints the filled part with
 * the configured meter color and the remainder with the inactive color.
 */
package com.garrobex.privacydashboard.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.garrobex.privacydashboard.R;

/**
 * Displays the number of times a particular application has used
 * a sensor on the phone.
 */

public class ActivityMeter extends View {

    public ActivityMeter(Context context) {
        this(context, null);
    }

    public ActivityMeter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActivityMeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true);

        inactivePaint = new Paint();
        backgroundPaint = new Paint();


        inactivePaint.setColor(getResources().getColor(R.color.activity_foreground_inactive));


        // When meterColor is absent the bar uses event_background.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActivityMeter);

        backgroundPaint.setColor(a.getColor(R.styleable.ActivityMeter_meterColor, getResources().getColor(R.color.event_background)));

        // The TypedArray must be recycled once its values are read.
        a.recycle();

    }

    /**
     * Resetting to 1 rather than 0 keeps the division in onDraw defined: with every count at 0 the
     * ratio is 0 divided by 1.
     */
    public static void resetMaxCount() {
        maxCount = 1;
    }

    /**
     * The maximum only ever grows here, so a lower count never shrinks other meters' scale.
     */
    private void updateMaxCount(int count) {
        if (maxCount < count) {
            maxCount = count;
        }
    }

    /**
     * onDraw operations need to be fast, so don't do object or heavy string allocations here
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int xstart = getPaddingLeft();
        int ystart = getPaddingTop();
        int height  = getHeight() - getPaddingBottom() - ystart;
        // The bar width is a multiple of the view height. For example, a height of 40 px gives 600
        // px, and a count of 3 against a maximum of 12 fills 600 × 0.25 = 150 px.
        float maxWidth = height * meterRelativeWidth;
        // Both operands are floats, so the ratio is not truncated to 0 or 1.
        float currentCount = maxWidth * (eventCount / maxCount);

        canvas.drawRoundRect(xstart, ystart, xstart + currentCount, ystart + height, 0, 0, backgroundPaint);
        // The inactive part starts at the truncated end of the filled part and spans the remaining
        // width; corner radii of 0 give square ends.
        canvas.drawRoundRect((int)(xstart + currentCount), ystart, (int)(xstart + currentCount) + (maxWidth - currentCount), ystart + height, 0, 0, inactivePaint);
    }

    public void setEventCount(int count) {
        // Updating the maximum first keeps this meter's ratio at or below 1.
        updateMaxCount(count);
        eventCount = count;

        // Only this meter is redrawn; other meters show a raised maximum the next time they draw.
        invalidate();
    }

    private float eventCount;

    private final Paint inactivePaint;

    private final Paint backgroundPaint;

    private static float maxCount = 1;
    /**
     * Full bar width as a multiple of the view's drawable height.
     */
    private static float meterRelativeWidth = 15;
}
