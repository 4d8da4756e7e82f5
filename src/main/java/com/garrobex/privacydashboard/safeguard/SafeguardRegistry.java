/*
 * Builds the threat detection item as a lazily created singleton. Its refresh works out one state
 * from the states the three platform items already hold, and sets the status and description text
 * to match. Opening it always starts ThreatDetectionSafeguardActivity.
 */
package com.garrobex.privacydashboard.safeguard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.safeguard.ui.ThreatDetectionSafeguardActivity;

/**
 * Threat detection item: the combined result of the platform hardware, OS and OS integrity
 * items. Those items call notifyChanged after each of their refreshes. It only reads their
 * states and never refreshes them, so the two never call each other in a loop. It carries no
 * score of its own, since the three items are scored themselves.
 */
public class SafeguardRegistry extends SafeguardItem {
    // do not change tag - internal ID
    private static final String tag = "t";

    /**
     * Private, so the only way to build one is through createInstance.
     */
    private SafeguardRegistry(Context context) {
        super(context);
    }

    /**
     * getInstance reads this without the lock, and createInstance checks it again while holding
     * the lock.
     */
    protected static SafeguardRegistry instance = null;

    public static SafeguardRegistry getInstance(Context context) {
        if (instance == null) {
            instance = SafeguardRegistry.createInstance(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The second null check under the lock keeps two callers that race here from building two
     * items. init runs once, on the new instance.
     */
    private static synchronized SafeguardRegistry createInstance(Context context) {
        if (instance == null) {
            instance = new SafeguardRegistry(context);
            instance.init(context);
        }
        return instance;
    }

    /**
     * Recomputes the combined state and tells the listeners if it changed.
     */
    public void notifyChanged(Context context) {
        updateState(context);
    }

    @Override
    public int getTitleResId() {
        return R.string.safeguard_threat_detection_title;
    }

    @Override
    public String getId() {
        return tag;
    }

    @Override
    public float getScore() {
        // Zero score and zero maximum leave the manager's sums unchanged by this item.
        return 0;
    }

    @Override
    public float getMaxScore() {
        return 0;
    }

    /**
     * RED when any platform item is RED, NOT_READY while any has no result, else GREEN.
     */
    @Override
    protected void refresh(Context context) {
        // getInstance returns each platform item's existing singleton, or creates it on first use.
        SafeguardItem[] items = {
                BlackBerryHwSafeguard.getInstance(context),
                BlackBerryOsSafeguard.getInstance(context),
                BlackBerryOsIntegritySafeguard.getInstance(context)
        };
        // ready stays true only when all three items have a result. insecure turns true on the
        // first RED.
        boolean ready = true;
        boolean insecure = false;
        for (SafeguardItem item : items) {
            SafeguardState itemState = item.getState();
            // Example: hardware GREEN, OS NOT_READY, integrity RED gives ready false and insecure
            // true. RED is checked first, so the result is RED even while one item is pending.
            if (itemState == null || itemState == SafeguardState.NOT_READY) {
                ready = false;
            } else if (itemState == SafeguardState.RED) {
                insecure = true;
            }
        }

        if (insecure) {
            state = SafeguardState.RED;
            setStatusTextRes(R.string.safeguard_threat_detection_red_status);
            setDescriptionRes(R.string.safeguard_threat_detection_red_desc);
        } else if (ready) {
            state = SafeguardState.GREEN;
            setStatusTextRes(R.string.safeguard_threat_detection_green_status);
            setDescriptionRes(R.string.safeguard_threat_detection_green_desc);
        } else {
            state = SafeguardState.NOT_READY;
            setStatusTextRes(R.string.safeguard_not_ready_status);
            // Passes 0 instead of a string id for the description while pending.
            setDescriptionRes(0);
        }
        // The button is hidden in all three states.
        setButtonVisible(false);
    }

    @Override
    public SafeguardCategory getCategory() {
        return SafeguardCategory.THREAT_DETECTION;
    }

    @Override
    public void openSettings(Context context) {
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName(context, ThreatDetectionSafeguardActivity.class));
        context.startActivity(launchIntent);
    }
}
