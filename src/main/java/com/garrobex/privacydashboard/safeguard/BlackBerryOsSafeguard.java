/*
 * Grades the OS item from DtekUtils.isInsecureBuild alone: an insecure build gives RED with the
 * insecure-build strings shared with the hardware item, and otherwise GREEN with OS-specific
 * strings. The button is hidden in both cases, and each refresh notifies SafeguardRegistry. A
 * single instance is created on first request from the application context.
 */
package com.garrobex.privacydashboard.safeguard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.safeguard.ui.BlackBerryOsSafeguardActivity;

public class BlackBerryOsSafeguard extends SafeguardItem {
    // do not change tag - internal ID
    private static final String tag = "e";

    private BlackBerryOsSafeguard(Context context) {
        super(context);
    }

    protected static BlackBerryOsSafeguard instance = null;

    /**
     * The context argument is used only on the first call; createInstance repeats the null check
     * under the class lock.
     */
    public static BlackBerryOsSafeguard getInstance(Context context) {
        if (instance == null) {
            instance = BlackBerryOsSafeguard.createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized BlackBerryOsSafeguard createInstance(Context context) {
        if (instance == null) {
            instance = new BlackBerryOsSafeguard(context);
            instance.init(context);
        }
        return instance;
    }

    @Override
    public int getTitleResId() {
        return R.string.safeguard_blackberry_os_title;
    }

    @Override
    public String getId() {
        return tag;
    }

    @Override
    public float getScore() {
        // GREEN or FALSE_GREEN scores the full 0.5, YELLOW 0, and RED or any other state -99, far
        // below the 0.5 maximum.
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
            Log.d(tag, "OS is red due to insecure hardware");
            state = SafeguardState.RED;
            setStatusTextRes(R.string.safeguard_blackberry_hw_insecure_yellow_status);
            descId = R.string.safeguard_blackberry_hw_insecure_red_desc;
        } else {
            state = SafeguardState.GREEN;
            setStatusTextRes(R.string.safeguard_blackberry_os_green_status);
            descId = R.string.safeguard_blackberry_os_green_desc;
        }
        setDescriptionRes(descId);
        setButtonVisible(false);

        // Reached on both branches, so the registry is told after every refresh.
        SafeguardRegistry.getInstance(context).notifyChanged(context);
    }

    @Override
    public SafeguardCategory getCategory() {
        return SafeguardCategory.SAFEGUARD;
    }

    @Override
    public void openSettings(Context context) {
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName(context, BlackBerryOsSafeguardActivity.class));
        context.startActivity(launchIntent);
    }
}
