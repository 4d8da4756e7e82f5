/*
 * A horizontal row of page markers that shows which page is active and reports touches along the
 * row. setPages caps the marker count at maxMarkers, adds or removes PageIndicatorMarker children
 * to match, and then updateMarkers gives each marker its active or inactive image and turns the
 * layout transitions on or off. onInterceptTouchEvent claims down, move and up events, so they
 * reach onTouchEvent here rather than the markers. onTouchEvent maps the touch x to a marker and
 * reports drags and the release to the PageChangeListener, dimming the background while a marker
 * is held. Drag reporting needs a listener and at least two markers.
 */
package com.garrobex.privacydashboard.widgets;

import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.garrobex.privacydashboard.R;

public class PageIndicator extends LinearLayout {
    private static final String TAG = "PageIndicator";

    /**
     * Index of the marker shown as active; it starts at 0, which setPages compares against to skip
     * calls that would change nothing.
     */
    private int activeIndex;
    private PageChangeListener listener;
    private int maxMarkers;
    private LayoutInflater inflater;
    private boolean forceLtr;
    /**
     * True only while a down event has landed on a marker, so the release undims the background
     * only when the down dimmed it.
     */
    private boolean touching;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.PageIndicator, defStyle, 0);
        // maxMarkers caps the marker count and defaults to 5. forceLtr forces left-to-right
        // layout.
        maxMarkers = attributes.getInteger(R.styleable.PageIndicator_maxMarkers, 5);
        forceLtr = attributes.getBoolean(R.styleable.PageIndicator_forceLtr, false);
        inflater = LayoutInflater.from(context);
        attributes.recycle();

        LayoutTransition transition = getLayoutTransition();
        if (transition != null) {
            // Sets how long, in milliseconds, the add and remove animations of markers take.
            transition.setDuration(175);
        }
    }

    /**
     * Returns the first child whose left and right edges, both inclusive, enclose the touch x, or
     * -1 for a gap or a point outside. Example: markers spanning 0-20 and 30-50 give 0 for x=20
     * and -1 for x=25.
     */
    private int markerIndexAt(MotionEvent event) {
        int x = (int) event.getX();
        for (int i = 0; i < getChildCount(); i++) {
            if (x >= getChildAt(i).getLeft() && x <= getChildAt(i).getRight()) {
                return i;
            }
        }

        return -1;
    }

    private void enableTransitions() {
        LayoutTransition transition = getLayoutTransition();
        if (transition != null) {
            transition.enableTransitionType(LayoutTransition.APPEARING);
            transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            transition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            transition.enableTransitionType(LayoutTransition.DISAPPEARING);
        }
    }

    private void animateBackground(int dimFrom, int dimTo) {
        // The animator sets the "backgroundColor" property through setBackgroundColor, and
        // ArgbEvaluator blends each colour channel between the two values.
        ObjectAnimator fadeAnim = ObjectAnimator.ofObject(this, "backgroundColor",
                new ArgbEvaluator(), dimFrom, dimTo);
        fadeAnim.setDuration(300L);
        fadeAnim.start();
    }

    private void disableTransitions() {
        LayoutTransition transition = getLayoutTransition();
        if (transition != null) {
            transition.disableTransitionType(LayoutTransition.APPEARING);
            transition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        }
    }

    public void setPages(int activeIndex, int numberOfPages, boolean closeSpace) {
        // Example: with maxMarkers 5 and 8 pages, 5 markers are kept, and an activeIndex of 6 is
        // then rejected by the check below.
        numberOfPages = Math.min(maxMarkers, numberOfPages);
        // Returns early when the index is out of range after capping, or when both the index and
        // the count already match; in that case the closeSpace flag is not applied either.
        if ((activeIndex < 0 || activeIndex >= numberOfPages) ||
                (activeIndex == this.activeIndex && numberOfPages == getChildCount())) {
            return;
        }

        this.activeIndex = activeIndex;
        if (numberOfPages > getChildCount()) {
            for (int i = getChildCount(); i < numberOfPages; i++) {
                // Inflated without attaching so that addView can place it at index i; setResources
                // starts it on the inactive image, and updateMarkers picks the active one
                // afterwards.
                PageIndicatorMarker marker = (PageIndicatorMarker) inflater.inflate(R.layout.page_indicator_marker, this, false);
                marker.setResources(R.drawable.drawable_active_page_marker, R.drawable.drawable_inactive_page_marker);
                addView(marker, i);
            }
        } else {
            // Removes from the end backwards so the indexes still to visit stay valid.
            for (int i = getChildCount() - 1; i >= numberOfPages; i--) {
                removeViewAt(i);
            }
        }

        updateMarkers(closeSpace);
    }

    /**
     * showActive and showInactive skip setting the image when it is already current. closeSpace
     * true enables the four transition types so markers animate as they appear or disappear; false
     * makes such changes immediate.
     */
    public void updateMarkers(boolean closeSpace) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            PageIndicatorMarker marker = (PageIndicatorMarker) getChildAt(i);
            if (i == activeIndex) {
                marker.showActive();
            } else {
                marker.showInactive();
            }
        }

        if (closeSpace) {
            enableTransitions();
        } else {
            disableTransitions();
        }

        invalidate();
    }

    public int getActiveMarkerIndex() {
        return activeIndex;
    }

    public int getLayoutDirection() {
        if (forceLtr) {
            return LAYOUT_DIRECTION_LTR;
        } else {
            return super.getLayoutDirection();
        }
    }

    /**
     * Returning true for down, move and up takes these events from the markers and sends them to
     * onTouchEvent of this layout; cancel and other actions are not intercepted.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                return true;

            case MotionEvent.ACTION_CANCEL:
                return false;
        }

        return false;
    }

    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Normal View touch handling still runs first; its result is returned only when there is
        // nothing to report, with one marker or none or no listener.
        boolean handled = super.onTouchEvent(event);
        if (getChildCount() <= 1) {
            return handled;
        }

        if (listener == null) {
            return handled;
        }

        int index;
        // Masking keeps the action code and drops the pointer index.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Only a down on a marker starts a drag and dims the background; a down in a gap
                // breaks out and still returns true below.
                index = markerIndexAt(event);
                if (index >= 0) {
                    listener.onPageDragged(index, (int) event.getX());
                    animateBackground(0, getResources().getColor(R.color.background_dim));
                    touching = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release is reported on up and cancel even when the down missed every marker.
                listener.onPageReleased();
                if (touching) {
                    animateBackground(getResources().getColor(R.color.background_dim), 0);
                }
                touching = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                index = markerIndexAt(event);
                if (index >= 0) {
                    listener.onPageDragged(index, (int) event.getX());
                    return true;
                }
                break;
            default:
        }

        // Returning true keeps the rest of the gesture coming here, so a drag that began in a gap
        // can still report markers on later moves.
        return true;
    }

    /**
     * Out-of-range indexes are ignored; a valid one is shown without transitions.
     */
    public void setActiveMarker(int index) {
        if (index >= 0 && index < getChildCount()) {
            activeIndex = index;
            updateMarkers(false);
        }
    }

    public void setPageChangeListener(PageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * onPageDragged receives the marker index and the touch x in this view's coordinates;
     * onPageReleased follows each up or cancel.
     */
    public interface PageChangeListener {
        void onPageDragged(int index, int x);
        void onPageReleased();
    }
}
