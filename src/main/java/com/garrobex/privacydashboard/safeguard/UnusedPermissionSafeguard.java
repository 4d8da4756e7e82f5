/*
 * Checks on each refresh whether the stored alerts include any of the unused-permission type, and
 * sets state, texts and button from the answer. Only the count from the query matters: none means
 * GREEN, any means YELLOW. Opening the item starts UnusedPermissionSafeguardActivity.
 */
package com.garrobex.privacydashboard.safeguard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.safeguard.ui.UnusedPermissionSafeguardActivity;

/**
 * Unused permission item. It is YELLOW while the alerts hold unused-permission alerts (alert
 * type 2), which the button lists, and GREEN when there are none.
 */
public class UnusedPermissionSafeguard extends SafeguardItem {
    // do not change tag - internal ID
    private static final String tag = "k";

    /**
     * The alert type passed to StorageUtils.queryAlerts to select unused-permission alerts.
     */
    private static final int ALERT_TYPE_UNUSED_PERMISSION = 2;

    private UnusedPermissionSafeguard(Context context) {
        super(context);
    }

    protected static UnusedPermissionSafeguard instance = null;

    public static UnusedPermissionSafeguard getInstance(Context context) {
        if (instance == null) {
            instance = UnusedPermissionSafeguard.createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized UnusedPermissionSafeguard createInstance(Context context) {
        if (instance == null) {
            instance = new UnusedPermissionSafeguard(context);
            instance.init(context);
        }
        return instance;
    }

    /**
     * Counts the stored unused-permission alerts. No cursor counts as none.
     */
    private int getUnusedPermissionAlertCount(Context context) {
        Cursor cursor = StorageUtils.queryAlerts(context, ALERT_TYPE_UNUSED_PERMISSION);
        if (cursor == null) {
            return 0;
        }
        // The finally block closes the cursor even if getCount throws.
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.safeguard_unused_permission_title;
    }

    @Override
    public String getId() {
        return tag;
    }

    /**
     * GREEN gives 1, YELLOW 0.5, and a state not yet refreshed gives 0.
     */
    @Override
    public float getScore() {
        // refresh only sets GREEN or YELLOW, so the zero branch is reached only before the first
        // refresh.
        if (state == SafeguardState.GREEN)       return 1.0f;
        else if (state == SafeguardState.YELLOW) return .5f;
        else                                     return 0;
    }

    @Override
    public float getMaxScore() {
        return 1;
    }

    @Override
    protected void refresh(Context context) {
        // Any positive count gives YELLOW. For example, 1 alert and 12 alerts both give YELLOW,
        // and the count itself is not kept.
        if (getUnusedPermissionAlertCount(context) > 0) {
            state = SafeguardState.YELLOW;
            setStatusTextRes(R.string.safeguard_unused_permission_yellow_status);
            setDescriptionRes(R.string.safeguard_unused_permission_yellow_desc);
            // The button label is set only on this branch. The GREEN branch just hides the button.
            setButtonTextRes(R.string.safeguard_unused_permission_button);
            setButtonVisible(true);
        } else {
            state = SafeguardState.GREEN;
            setStatusTextRes(R.string.safeguard_unused_permission_green_status);
            setDescriptionRes(R.string.safeguard_unused_permission_green_desc);
            setButtonVisible(false);
        }

        DtekUtils.logDebug(tag, "refreshInternal: state = " + state, Log.DEBUG);
    }

    @Override
    public SafeguardCategory getCategory() {
        return SafeguardCategory.SAFEGUARD;
    }

    @Override
    public void openSettings(Context context) {
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName(context, UnusedPermissionSafeguardActivity.class));
        context.startActivity(launchIntent);
    }
}
