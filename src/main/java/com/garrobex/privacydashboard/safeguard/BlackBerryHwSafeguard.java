/*
 * Reports a pass-or-fail item based only on DtekUtils.isInsecureBuild: an insecure build gives RED
 * and anything else gives GREEN, with the button hidden either way. The single instance is created
 * lazily from the application context, and each refresh notifies SafeguardRegistry of the change.
 */
package com.garrobex.privacydashboard.safeguard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.safeguard.ui.BlackBerryHwSafeguardActivity;

public class BlackBerryHwSafeguard extends SafeguardItem {
    // do not change tag - internal ID
    private static final String tag = "c";

    private BlackBerryHwSafeguard(Context context) {
        super(context);
    }

    protected static BlackBerryHwSafeguard instance = null;

    /**
     * Only the first call's context matters; its application context goes to createInstance, which
     * rechecks null under the class lock.
     */
    public static BlackBerryHwSafeguard getInstance(Context context) {
        if (instance == null) {
            instance = BlackBerryHwSafeguard.createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized BlackBerryHwSafeguard createInstance(Context context) {
        if (instance == null) {
            instance = new BlackBerryHwSafeguard(context);
            instance.init(context);
        }
        return instance;
    }

    @Override
    public int getTitleResId() {
        return R.string.safeguard_blackberry_hw_title;
    }

    @Override
    public String getId() {
        return tag;
    }

    @Override
    public float getScore() {
        // GREEN and FALSE_GREEN both give the full 0.5 and YELLOW gives 0. Every other state,
        // including RED, returns -99, so a RED result weighed against a maximum of 0.5 pulls the
        // combined total far down.
        if (state == SafeguardState.GREEN || state == SafeguardState.FALSE_GREEN)        return 0.5f;
        else if (state == SafeguardState.YELLOW)  return 0.f;
        else                                      return -99.0f;
    }

    @Override
    public float getMaxScore() {
        return 0.5f;
    }

    @Override
    protected void refresh(Context context) {
        int descId;
        if(DtekUtils.isInsecureBuild()) {
            Log.d(tag, "hardware is red due to insecure hardware");
            state = SafeguardState.RED;
            setStatusTextRes(R.string.safeguard_blackberry_hw_insecure_yellow_status);
            descId = R.string.safeguard_blackberry_hw_insecure_red_desc;
        } else {
            state = SafeguardState.GREEN;
            setStatusTextRes(R.string.safeguard_blackberry_hw_green_status);
            descId = R.string.safeguard_blackberry_hw_green_desc;
        }
        setDescriptionRes(descId);
        setButtonVisible(false);

        // Runs on both branches, so the registry hears about every refresh, whatever the outcome.
        SafeguardRegistry.getInstance(context).notifyChanged(context);
    }

    @Override
    public SafeguardCategory getCategory() {
        return SafeguardCategory.SAFEGUARD;
    }

    @Override
    public void openSettings(Context context) {
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName(context, BlackBerryHwSafeguardActivity.class));
        context.startActivity(launchIntent);
    }
}
