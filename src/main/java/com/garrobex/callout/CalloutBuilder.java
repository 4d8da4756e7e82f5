/*
 * Holds the settings for one callout (an anchor view or fixed x/y, the message, the parent offset,
 * arrow visibility and dismiss listeners) and lazily builds a single CalloutView from them.
 * createView caches that view, so repeated calls return the same instance until dismiss clears it.
 * setOffset forwards later changes into the cached view, and the overlay relies on the cache to
 * find the child it added.
 */
package com.garrobex.callout;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class CalloutBuilder {
    private View anchor;
    private int offset;
    private CalloutView calloutView;
    private CharSequence text;

    private ArrayList<DismissListener> listeners;

    private int x;
    private int y;

    private boolean arrowVisible;

    /**
     * Affects: {@link com.garrobex.callout.CalloutView#reposition()}
     * @param anchor
     * @param message
     */
    public CalloutBuilder(View anchor, CharSequence message){
        this();
        this.anchor = anchor;
        this.text = message;
    }

    private CalloutBuilder(){
        anchor = null;
        calloutView = null;
        text = "";
        offset = 0;
        listeners = new ArrayList<>();
        arrowVisible = true;
    }

    /**
     * Chooses the anchored constructor when an anchor was given, otherwise the fixed-coordinate
     * one; offset and arrow visibility are copied only here, at creation.
     */
    CalloutView createView(Context context){
        if (calloutView == null) {
            calloutView = (anchor != null) ? new CalloutView(context, anchor, text, listeners)
                    : new CalloutView(context, x, y, text, listeners);
            calloutView.setAnchorOffset(offset);
            calloutView.setArrowVisible(arrowVisible);
        }

        return calloutView;
    }

    public void dismiss(){
        if (calloutView != null) {
            calloutView.dismiss();
            // Dropping the cached view means the next createView builds a fresh one, so the same
            // builder can be shown again.
            calloutView = null;
        }
    }

    /**
     * Stores the value for views built later and also updates a view that already exists.
     */
    void setOffset(int offset) {
        this.offset = offset;
        if (calloutView != null) {
            calloutView.setAnchorOffset(offset);
        }
    }

    public CharSequence getText(){
        return text;
    }
}
