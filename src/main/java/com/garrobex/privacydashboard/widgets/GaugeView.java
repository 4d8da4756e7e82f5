/*
 * Draws a 270-degree arc gauge whose filled part and colour follow an animated value. The
 * constructor reads the upper-case flag from XML, sets the arc width and loads the band limits
 * from defaultRanges. setTargetValue records the target and animates value from wherever it
 * stands, redrawing on each frame. onDraw measures value against the last band limit and picks the
 * colour from the first two limits. When an animation finishes without being cancelled and the
 * target is 0 or more, the listener receives getText for that target.
 */
package com.garrobex.privacydashboard.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;

/**
 * Arc gauge for the security score. The arc fills up to the value, coloured red, yellow or green
 * by the band the value falls in. A new target value is reached by animation, after which the
 * listener is given the range text of the new value.
 */
public class GaugeView extends View {

    /**
     * Told the range text once the gauge has reached a new target value.
     */
    public interface GaugeListener {
        void setRiskText(String text);
    }

    private GaugeListener listener;
    /**
     * Ascending band limits; the last one is the gauge's maximum.
     */
    private float[] rangeValues;
    /**
     * The value drawn right now; it trails targetValue during an animation and starts from 0.
     */
    private float value = 0;
    /**
     * -1 means no score: only the empty arc is drawn.
     */
    private float targetValue = -1;
    private ValueAnimator animator;

    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    /**
     * Upper bound for the stroke width, in pixels.
     */
    private final float arcWidth;
    private final boolean upperCaseText;

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.GaugeView);
        upperCaseText = attributes.getBoolean(R.styleable.GaugeView_gaugeUpperCaseText, false);
        attributes.recycle();
        // 12 dp in pixels, for example 24 px at density 2.
        arcWidth = 12 * getResources().getDisplayMetrics().density;

        emptyPaint.setStyle(Paint.Style.STROKE);
        emptyPaint.setStrokeCap(Paint.Cap.ROUND);
        emptyPaint.setColor(Color.LTGRAY);
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeCap(Paint.Cap.ROUND);

        String[] defaultRanges = getResources().getStringArray(R.array.defaultRanges);
        rangeValues = new float[defaultRanges.length];
        for (int i = 0; i < defaultRanges.length; i++) {
            // parseFloat throws NumberFormatException if an array entry is not a number.
            rangeValues[i] = Float.parseFloat(defaultRanges[i]);
        }
    }

    public void setListener(GaugeListener listener) {
        this.listener = listener;
    }

    /**
     * The array itself, so a caller may edit it and pass it back through setRangeValues.
     */
    public float[] getRangeValues() {
        return rangeValues;
    }

    public void setRangeValues(float[] rangeValues) {
        this.rangeValues = rangeValues;
        invalidate();
    }

    /**
     * The range text of the target value.
     */
    public String getText() {
        return DtekUtils.getRangeText(getContext(), targetValue, upperCaseText);
    }

    /**
     * Animates the arc to the value; -1 empties it and gives the listener nothing.
     */
    public void setTargetValue(float target) {
        targetValue = target;
        if (animator != null) {
            // Cancelling leaves value where the old animation stopped, so the new one continues
            // from there and the old end listener stays silent.
            animator.cancel();
        }
        // A target of -1 animates down to 0; meanwhile onDraw already skips the filled arc because
        // targetValue is negative.
        animator = ValueAnimator.ofFloat(value, Math.max(target, 0));
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Each animator gets its own flag, because onAnimationEnd also runs after a cancel.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // targetValue still belongs to this animation here, since a newer setTargetValue
                // would have cancelled it first.
                if (!cancelled && targetValue >= 0 && listener != null) {
                    listener.setRiskText(getText());
                }
            }
        });
        animator.start();
    }

    private int getValueColor(float value) {
        // Below the first limit, or with fewer than two limits, the colour is red; from the first
        // limit up to the second it is yellow; above that it is green. For example, with limits
        // {40, 70, 100}, 39 is red, 40 is yellow and 70 is green.
        if (rangeValues == null || rangeValues.length < 2 || value < rangeValues[0]) {
            return getResources().getColor(R.color.safeguard_risk_level_red_color, null);
        } else if (value < rangeValues[1]) {
            return getResources().getColor(R.color.safeguard_risk_level_yellow_color, null);
        } else {
            return getResources().getColor(R.color.safeguard_risk_level_green_color, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The gauge is a square sized by the smaller side of the content area.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // The arc thins out with the gauge when it is shrunk into the minimized header.
        float strokeWidth = Math.min(arcWidth, size / 10);
        emptyPaint.setStrokeWidth(strokeWidth);
        valuePaint.setStrokeWidth(strokeWidth);
        // Centres the square in the content area and insets it by half the stroke, so the stroke's
        // outer edge stays inside the view.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2 + strokeWidth / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2 + strokeWidth / 2;
        arcRect.set(left, top, left + size - strokeWidth, top + size - strokeWidth);
        // Starts at 135 degrees (clockwise from three o'clock, so lower left) and sweeps 270,
        // leaving the gap at the bottom.
        canvas.drawArc(arcRect, 135f, 270f, false, emptyPaint);

        float max = (rangeValues != null && rangeValues.length > 0) ? rangeValues[rangeValues.length - 1] : 0;
        if (targetValue < 0 || max <= 0) {
            return;
        }
        // The fraction is clamped to 0..1; for example, value 50 of max 100 sweeps 135 degrees.
        float fraction = Math.max(0, Math.min(value / max, 1));
        // The colour follows the animated value, so the arc changes colour as it crosses a band
        // limit.
        valuePaint.setColor(getValueColor(value));
        canvas.drawArc(arcRect, 135f, 270f * fraction, false, valuePaint);
    }
}
