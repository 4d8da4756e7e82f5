package com.garrobex.privacydashboard.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;

import com.garrobex.privacydashboard.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Customized Spinner with package trust specific behaviour.
 * It stores information about specified package trust and package id for this view.
 */
public class PackageTrustSpinner extends AppCompatSpinner {

    /**
     * Backed by a copy of the trust array, the same as the other spinners, so the adapter list can
     * change size.
     */
    private ArrayAdapter<String> adapter = null;

    public PackageTrustSpinner(Context context) {
	    super(context);
        initAdapter(context);
    }

    public PackageTrustSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter(context);
    }

    private void initAdapter(Context context){
        String[] packageTrust = getResources().getStringArray(R.array.package_trusted_array);
        ArrayList<String> items = new ArrayList<>(Arrays.asList(packageTrust));
        adapter = new ArrayAdapter<String>( context, android.R.layout.simple_spinner_item, items );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setGravity(Gravity.RIGHT);
        setAdapter(adapter);
    }

    /**
     * Expects a Long tag, which is what setPackageId(long, View) stores; the same key holds an
     * Integer when written through NotificationSpinner. Returns -1 when nothing was stored.
     */
    public long getPackageId(View parentView) {
        Object data;
        if (parentView != null)
            data = parentView.getTag(R.id.package_id);
        else
            data = this.getTag(R.id.package_id);

        if (data != null) {
            return ((long) data);
        } else {
            return -1;  // Further it can be used for a default failed return result.
        }
    }

    /**
     * It stores specified package trust position for this view.
     *
     * @param packageTrustPos Item position for this view that has specified package trust.
     * @param parentView Parent view. If parent view is null then view is itself.
     */
    public void setPackageTrustPos(int packageTrustPos, View parentView) {
        if (parentView != null)
            parentView.setTag(R.id.package_trust_pos, packageTrustPos);
        else
            setTag(R.id.package_trust_pos, packageTrustPos);
        // Selects the stored position right away so the spinner shows the saved trust value.
        setSelection(packageTrustPos);
    }

    public void setPackageId(long id, View parentView) {
        if (parentView != null)
            parentView.setTag(R.id.package_id, id);
        else
            this.setTag(R.id.package_id, id);
    }

    /**
     * It checks the given position against the stored package trust position.
     * On a match the position stored on this view is cleared.
     *
     * @param packageTrustPos Item position to compare.
     * @param parentView Parent view to read from. If parent view is null then view is itself.
     * @return True if it matches the stored package trust position.
     */
    public boolean resetPackageTrustPos(int packageTrustPos, View parentView) {
        Object data;
        if (parentView != null)
            data = parentView.getTag(R.id.package_trust_pos);
        else
            data = this.getTag(R.id.package_trust_pos);

        // Reads from the given view but clears the tag on this spinner, so after a match a value
        // kept on a parent view stays in place.
        if (data != null && packageTrustPos == (int) data) {
            setTag(R.id.package_trust_pos, -1);
            return true;
        }
        return false;
    }
}
