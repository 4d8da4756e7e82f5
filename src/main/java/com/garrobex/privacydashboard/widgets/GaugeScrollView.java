package com.garrobex.privacydashboard.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SafeguardListFragment;

/**
 * ScrollView which manually handles touch events to determine if a touch
 * should move the gauge or scroll the ScrollView.
 *
 */
public class GaugeScrollView extends ScrollView {
    /**
     * Every constructor hides the scroll bar and lets this view take focus before its children.
     */
    public GaugeScrollView(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    public GaugeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    public GaugeScrollView(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        setVerticalScrollBarEnabled(false);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    /**
     * Determine if a touch event should be interpreted as a gauge scroll or page scroll event.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The offsets are the distances of the list top from the top and bottom snap positions.
        // The gauge counts as resting at a snap point when that distance is below edgeThreshold.
        float snapPointOffset;
        float snapPointTop = getResources().getDimension(R.dimen.scan_recommendations_list_top_position);
        float snapPointBottom = getResources().getDimension(R.dimen.scan_recommendations_list_bottom_position);

        snapPointOffset = listFragment.getRecommendationsTopMargin() - snapPointTop;

        float botOffset = listFragment.getRecommendationsTopMargin() - snapPointBottom;

        float absCurrentTopOffset = Math.abs(snapPointOffset);
        float absCurrentBottomOffset = Math.abs(botOffset);

        // With an empty or short list nothing is intercepted, and child views receive the touches.
        if (listFragment.isListEmpty()) {
            return false;
        }
        else if (listFragment.hasFewRecommendations()) {
            return false;
        }

        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Both positions are reset on down. onTouchEvent measures the whole gesture from
                // touchStartY and each step from lastTouchY.
                touchStartY = event.getY();
                lastTouchY = touchStartY;

                /* ignore events while the carousel is visible */
                if (listFragment.isCarouselVisible()) {
                    return false;
                }
                else if (listFragment.hasFewRecommendations()) {
                    return false;
                }

                // Positive when the touch lands below the top of the recommendations list.
                float slopY = touchStartY - listFragment.getRecommendationsTopMargin();

                scrollingBack = false;

                /* the page is scrolled, or the gauge sits at the bottom and the touch is above the list */
                if (!atTop || (absCurrentBottomOffset < edgeThreshold && slopY < edgeThreshold)) {
                    draggingPanel = false;
                    return super.onInterceptTouchEvent(event);
                }

                /* gauge at the bottom and the touch is on the list: drag the gauge */
                if (absCurrentBottomOffset < edgeThreshold && slopY > edgeThreshold) {
                    draggingPanel = true;
                    return super.onInterceptTouchEvent(event);
                }

                if (absCurrentBottomOffset < edgeThreshold && slopY < edgeThreshold) {
                    draggingPanel = false;
                    return false;
                }

                /* unless the gauge is at the top and the touch is on the list, drag the gauge */
                if (absCurrentTopOffset >= edgeThreshold || slopY <= edgeThreshold) {
                    draggingPanel = true;
                    return super.onInterceptTouchEvent(event);
                }

                draggingPanel = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Measured from the down point, not from the previous move.
                float deltaY = event.getY() - touchStartY;
                lastTouchY = event.getY();

                // no change, wait for an actual move.
                if (Math.abs(deltaY) < edgeThreshold) {
                    return false;
                }

                // Only a gauge resting at the top can start a drag here. A small or upward move
                // instead lets the page scroll back.
                if (!draggingPanel && atTop) {
                    /* gauge at the top and dragged down: drag the gauge */
                    if (absCurrentTopOffset < edgeThreshold && deltaY > edgeThreshold) {
                        draggingPanel = true;
                        scrollingBack = false;
                    }

                    if (absCurrentTopOffset < edgeThreshold && deltaY < edgeThreshold) {
                        scrollingBack = true;
                        draggingPanel = false;
                    }
                }

                /* page is scrolled, so the scroll belongs to the page */
                if (!draggingPanel && !atTop) {
                    scrollingBack = true;
                    draggingPanel = false;
                }

                // Returning true claims the rest of the gesture for onTouchEvent.
                if (draggingPanel) {
                    return true;
                }
                else {
                    if (scrollingBack) {
                        return true;
                    }
                    return false;
                }

            default:
                // Up, cancel and any other action end a drag.
                draggingPanel = false;
                scrollingBack = false;
        }


        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // atTop records whether the page is scrolled to its very top; gauge drags are only handled
        // in that state.
        if (t == 0) {
            atTop = true;
        }
        else {
            atTop = false;
        }
    }

    /**
     * Handle the move event if the gesture was on the Gauge.
     * @return whether the event was consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float snapPointTop = getResources().getDimension(R.dimen.scan_recommendations_list_top_position);
        float snapPointBottom = getResources().getDimension(R.dimen.scan_recommendations_list_bottom_position);
        float snapPointOffset = listFragment.getRecommendationsTopMargin() - snapPointTop;
        float botOffset = listFragment.getRecommendationsTopMargin() - snapPointBottom;
        float absCurrentTopOffset = Math.abs(snapPointOffset);
        float absCurrentBottomOffset = Math.abs(botOffset);

        if (listFragment.isListEmpty()) {
            return false;
        }
        else if (listFragment.hasFewRecommendations()) {
            return false;
        }

        if (listFragment.isCarouselVisible()) {
            return false;
        }

        // deltaY gives the direction of the whole gesture and moveStep the change since the last
        // event. lastTouchY is updated before the switch, so the next step stays incremental.
        float deltaY = event.getY() - touchStartY;

        float moveStep = event.getY() - lastTouchY;

        lastTouchY = event.getY();

        int action = event.getAction();
        switch (action) {

            case MotionEvent.ACTION_DOWN: // continue
            case MotionEvent.ACTION_MOVE:


                if (!atTop) {
                    return super.onTouchEvent(event);
                }

                /**
                 * If the user is dragging the panel and the view is at the top and the deltaY is
                 * negative, pull the gauge panel up.
                 */
                if (draggingPanel || (deltaY <0.0f && absCurrentBottomOffset < edgeThreshold)) {
                    draggingPanel = true;
                    // The step is applied to the current list position. For example, a list at
                    // 400 px and a step of -30 gives 370.
                    float newTop = listFragment.getRecommendationsTopMargin() + moveStep;

                    // Within edgeThreshold of a snap point the position is pinned to that point.
                    // With a top of 100 and a bottom of 400, 115 becomes 100 and 385 becomes 400.
                    if (newTop < snapPointTop + edgeThreshold) {
                        newTop = getResources().getDimension(R.dimen.scan_recommendations_list_top_position);
                    }

                    if (newTop > snapPointBottom - edgeThreshold) {
                        newTop = getResources().getDimension(R.dimen.scan_recommendations_list_bottom_position);
                    }

                    listFragment.scrollToOffset(newTop);
                }

                /**
                 * If the user is dragging the panel and the view is at the top and the deltaY is
                 * positive, pull the gauge panel down.
                 */
                if (draggingPanel || (deltaY >0.0f && absCurrentTopOffset < edgeThreshold)) {
                    draggingPanel = true;
                    // Here the step is applied to the current list position.
                    float newTop = listFragment.getRecommendationsTopMargin() + moveStep;

                    if (newTop < snapPointTop + edgeThreshold) {
                        newTop = getResources().getDimension(R.dimen.scan_recommendations_list_top_position);
                    }

                    if (newTop > snapPointBottom - edgeThreshold) {
                        newTop = getResources().getDimension(R.dimen.scan_recommendations_list_bottom_position);
                    }

                    listFragment.scrollToOffset(newTop);
                }

                // Returning true consumes the move for the gauge; passing it to super lets the
                // page scroll instead.
                if (deltaY < 0.0f && absCurrentTopOffset < edgeThreshold) {
                    /**
                     * If dragging the panel, then this must be a panel drag
                     * so consume the event.
                     */
                    if (draggingPanel) {
                        scrollingBack = false;
                        return true;
                    }
                    /**
                     * Not dragging the panel, so let the event fall through to the page.
                     */
                    else {
                        return super.onTouchEvent(event);
                    }
                }
                else if (draggingPanel || (deltaY < 0.0f && snapPointOffset > edgeThreshold)) {
                    return true;
                }

                else if (deltaY > 0.0f && snapPointOffset < edgeThreshold) {
                   return true;
                }

                else {
                    return super.onTouchEvent(event);
                }
            default:
                // On release, a gauge that was moved while the page is at the top snaps to the
                // nearer snap point.
                if (atTop) {
                    if (draggingPanel || (deltaY < 0.0f && absCurrentBottomOffset < edgeThreshold) || (deltaY > 0.0f && snapPointOffset > edgeThreshold)) {
                        /**
                         * corrects the final position of the view after a touch event and
                         * snaps the view to the top or bottom if was closest.
                         */
                        float newTop = listFragment.getRecommendationsTopMargin() + moveStep;

                        if (newTop < snapPointTop + edgeThreshold) {
                            newTop = getResources().getDimension(R.dimen.scan_recommendations_list_top_position);
                        }

                        if (newTop > snapPointBottom - edgeThreshold) {
                            newTop = getResources().getDimension(R.dimen.scan_recommendations_list_bottom_position);
                        }

                        listFragment.snapToNearestEdge(newTop);
                    }
                }

                // Drag state is cleared on every non-move action, so the next gesture starts
                // fresh.
                draggingPanel = false;
                scrollingBack = false;
                return super.onTouchEvent(event);
              }
    }

    /**
     * Must be called before the view receives any touch, because every touch handler reads the
     * fragment.
     */
    public void setFragment(SafeguardListFragment fragment) {
        this.listFragment = fragment;
    }

    private SafeguardListFragment listFragment;


    private float touchStartY;
    private float lastTouchY;

    private boolean draggingPanel = false;
    private boolean scrollingBack = false;


    private boolean atTop = true;

    /**
     * Compared directly with dimension values, which are in pixels, so this is 20 px at every
     * density.
     */
    private static float edgeThreshold = 20;
}
