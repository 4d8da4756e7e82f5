/*
 * Draws a line along the top of the view with a V-shaped notch pointing down at its centre, in the
 * secondary text colour of the app theme. The path is built in onDraw and rebuilt only when the
 * width changes.
 */
package com.garrobex.privacydashboard.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.privacydashboard.R;

/**
 * Draws a horizontal line with a downward pointing notch in its middle, used as a timeline pointer.
 */
public class TimelinePointerView extends View {

    private Path path = new Path();

    private Paint paint;
    private int lastWidth;

    public TimelinePointerView(Context context) {
        super(context);
        initPaint(context);
    }

    public TimelinePointerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public TimelinePointerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        int[] attrs = new int[] { android.R.attr.textColorSecondary };
        // Reads textColorSecondary from the R.style.AppTheme style resource rather than from the
        // view's own theme attributes; red is used if that style does not supply it.
        TypedArray ta = context.getTheme().obtainStyledAttributes(R.style.AppTheme, attrs);
        int color = ta.getColor(0, Color.RED);
        ta.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(2.0f);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        // Draw this view in a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    /**
     * lastWidth starts at 0, so the first draw at a nonzero width builds the path. Example: width
     * 200 gives a line at y=1 from 0 to 90, down to (100,21), up to (110,1) and on to 200; integer
     * division makes width 201 centre at 100 too.
     */
    protected void onDraw(Canvas canvas) {
        if (lastWidth != getWidth()) {
            lastWidth = getWidth();

            path.reset();
            path.moveTo(0, 1);
            path.lineTo(lastWidth / 2 - 10, 1);
            path.lineTo(lastWidth / 2, 21);
            path.lineTo(lastWidth / 2 + 10, 1);
            path.lineTo(lastWidth, 1);
        }
        canvas.drawPath(path, paint);
    }
}
