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
 * Customized Spinner with notification period specific behaviour.
 * It stores information about sensor id, package id, specified notification period and notified package, etc.
 * It also handles specific behaviour with custom notification period.
 */
public class NotificationSpinner extends AppCompatSpinner {

    /**
     * Holds a resizable copy of the period array, so the custom entry can be appended and removed
     * at runtime.
     */
    private ArrayAdapter<String> adapter = null;

    public NotificationSpinner(Context context) {
	    super(context);
        initAdapter(context);
    }

    public NotificationSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter(context);
    }

    /**
     * Appends the custom entry as the last item unless it is already there. It then sets the
     * adapter again so the spinner picks up the new count.
     */
    private void addCustomItem() {
        if (!getResources().getString(R.string.notification_custom).equals(adapter.getItem(adapter.getCount()-1))) {
            adapter.add(getResources().getString(R.string.notification_custom));
            adapter.notifyDataSetChanged();
            setAdapter(adapter);
        }
    }

    /**
     * Called from both constructors; every other method relies on adapter being set here.
     */
    private void initAdapter(Context context){
        String[] notifyPeriod = getResources().getStringArray(R.array.notification_filter_array);
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
        // adding to or removing from the adapter would throw.
        ArrayList<String> items = new ArrayList<>(Arrays.asList(notifyPeriod));
        adapter = new ArrayAdapter<String>( context, android.R.layout.simple_spinner_item, items );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setGravity(Gravity.RIGHT);
        setAdapter(adapter);
    }

    /**
     * Removing an entry that is not present leaves the list unchanged, so this can run on every
     * selection.
     */
    private void removeCustomItem() {
        adapter.remove(getResources().getString(R.string.notification_custom));
        adapter.notifyDataSetChanged();
        setAdapter(adapter);
    }

    /**
     * It returns sensor id for specific sensor spinner.
     *
     * @param parentView Parent view. If parent view is null then view is itself.
     * @return sensor id
     */
    public int getSensorId(View parentView) {
        // Tags are read from the parent view when one is given, so one row view can carry the
        // values for its spinners. Otherwise they are read from this spinner.
        Object data;
        if (parentView != null)
            data = parentView.getTag(R.id.sensor_id);
        else
            data = this.getTag(R.id.sensor_id);

        if (data != null) {
            // The tag must be an Integer, which is what setSensorId stores.
            return ((int) data);
        } else {
            return -1;  // Further it can be used for a default failed return result.
        }
    }

    /**
     * It stores specified notification period for this view.
     *
     * @param notifyPeriodPos Item position for this view that has specified notification period.
     * @param parentView Parent view. If parent view is null then view is itself.
     */
    public void setNotificationPos(int notifyPeriodPos, View parentView) {
        if (parentView != null)
            parentView.setTag(R.id.notification_pos, notifyPeriodPos);
        else
            setTag(R.id.notification_pos, notifyPeriodPos);
        // The position is stored first. The selection then goes through the override below, which
        // adds or removes the custom entry.
        setSelection(notifyPeriodPos);
    }

    /**
     * It stores notified package name.
     *
     * @param packageName Notified package name.
     * @param parentView Parent view. If parent view is null then view is itself.
     */
    public void setPackageName(String packageName, View parentView) {
        if (parentView != null)
            parentView.setTag(R.id.package_name, packageName);
        else
            setTag(R.id.package_name, packageName);
    }

    public int getPackageId(View parentView) {
        Object data;
        if (parentView != null)
            data = parentView.getTag(R.id.package_id);
        else
            data = this.getTag(R.id.package_id);

        if (data != null) {
            return ((int) data);
        } else {
            return -1;  // Further it can be used for a default failed return result.
        }
    }

    /**
     * It checks the given position against the stored notification period position.
     * On a match the stored position is cleared on the view it was read from.
     *
     * @param notifyPeriodPos Item position to compare.
     * @param parentView Parent view to read from. If parent view is null then view is itself.
     * @return True if it matches the stored notification period position.
     */
    public boolean resetNotificationPos(int notifyPeriodPos, View parentView) {
        Object data;
        if (parentView != null)
            data = parentView.getTag(R.id.notification_pos);
        else
            data = this.getTag(R.id.notification_pos);

        // Only the stored tag is compared; the spinner's current selection is not consulted.
        if (data != null && notifyPeriodPos == (int) data) {
            if (parentView != null)
                parentView.setTag(R.id.notification_pos, -1);
            else
                setTag(R.id.notification_pos, -1);
            return true;
        }
        return false;
    }

    public String getPackageName(View parentView) {
        Object data;
        if (parentView != null)
            data = parentView.getTag(R.id.package_name);
        else
            data = this.getTag(R.id.package_name);

        // Null when no package name was stored.
        return (String) data;
    }

    public void setSensorId(int id, View parentView) {
        if (parentView != null)
            parentView.setTag(R.id.sensor_id, id);
        else
            this.setTag(R.id.sensor_id, id);
    }

    public void setPackageId(int id, View parentView) {
        if (parentView != null)
            parentView.setTag(R.id.package_id, id);
        else
            this.setTag(R.id.package_id, id);
    }

    /**
     * Position 4 shows the custom entry and any other position removes it. The list is changed
     * before the base call, so the requested position already exists when it is applied.
     */
    @Override
    public void setSelection(int position) {
        if (position == 4) {
            addCustomItem();
        } else {
            removeCustomItem();
        }
        super.setSelection(position);
    }
}
