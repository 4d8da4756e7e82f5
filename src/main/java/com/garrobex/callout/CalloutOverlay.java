/*
 * Full-screen FrameLayout that hosts at most one callout at a time. showCallout dismisses any
 * current callout, builds its view through the builder, adds and shows it, registers a
 * global-layout listener and takes focus so key presses reach onKey. Any key, any touch, or the
 * callout hiding itself leads to dismissCallout, which removes both the view and the listener. The
 * overlay measures itself to the display size read once at construction, and on each layout passes
 * its own screen y to the builder so anchored callouts can turn screen coordinates into overlay
 * coordinates.
 */
package com.garrobex.callout;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class CalloutOverlay extends FrameLayout implements View.OnKeyListener {
    private CalloutBuilder visibleCallout;
    private Overlay visibleOverlay;

    private int width;
    private int height;

    private CalloutLayoutListener layoutListener;

    /**
     * Detects a callout that hid itself, for example after CalloutView.dismiss set it GONE on a
     * touch, and lets the overlay drop its reference and remove the child.
     */
    private class CalloutLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout(){
            if (visibleCallout != null) {
                CalloutView calloutView = visibleCallout.createView(getContext());
                if (calloutView.getVisibility() != View.VISIBLE) {
                    // The listener unregisters itself first so it does not fire again while
                    // dismissCallout removes the view.
                    calloutView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    dismissCallout();
                }
            }
        }
    }

    public CalloutOverlay(Context context){
        super(context);
        init(context);
    }

    /**
     * Width and height are read once here and reported by onMeasure on every pass.
     */
    private void init(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        layoutListener = new CalloutLayoutListener();
        // Clears the FrameLayout default that skips drawing, so the overlay's own draw pass runs.
        setWillNotDraw(false);
    }

    public void dismissCallout(){
        if (visibleCallout != null) {
            // createView returns the cached view here, so this is the same child showCallout
            // added; it must be fetched before dismiss clears the builder's cache.
            CalloutView calloutView = visibleCallout.createView(getContext());
            visibleCallout.dismiss();
            calloutView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            removeView(calloutView);
            visibleCallout = null;
        }
    }

    public void showCallout(CalloutBuilder calloutBuilder){
        dismissCallout();

        // A null builder only clears the current callout.
        if (calloutBuilder == null) {
            visibleCallout = null;
            return;
        }

        CharSequence text = calloutBuilder.getText();

        // An empty message is rejected after the previous callout is gone but before anything new
        // is added.
        if (text == null || text.length() == 0) {
            throw new IllegalStateException("Callout text cannot be null or empty string.");
        }

        visibleCallout = calloutBuilder;

        CalloutView calloutView = calloutBuilder.createView(getContext());

        // The view must be attached before show, because positioning and the entrance animation
        // happen in its layout callbacks.
        addView(calloutView);
        calloutView.show();

        calloutView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Focus is needed so the key listener set below receives key events.
        if (!hasFocus()) {
            setFocusable(true);
            requestFocus();
        }

        setOnKeyListener(this);
    }

    public CalloutBuilder getVisibleCallout() {
        return visibleCallout;
    }

    public Overlay getVisibleOverlay() {
        return visibleOverlay;
    }

    @Override
    public boolean onKey(View v, int keycode, final KeyEvent ev){
        dismissCallout();
        clearFocus();

        // Returning false leaves the key event unhandled, so other handlers still see it after the
        // callout closes.
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);

        // location[1] is the overlay's top on screen; CalloutView subtracts it from anchor screen
        // y, e.g. anchor at 400 and overlay at 72 gives 328 inside the overlay.
        int location[] = new int[2];
        getLocationOnScreen(location);

        if (visibleCallout != null) {
            visibleCallout.setOffset(location[1]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // Children are measured with the incoming specs, but the overlay always reports the
        // display size.
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Any touch on the overlay closes the current callout before default handling.
        dismissCallout();
        return super.onTouchEvent(event);
    }
}
