/*
 * Shows a list of SafeguardItem rows and reuses recycled rows when the list supplies one. Each row
 * shows the item's icon when its icon resource is positive, and otherwise shows a progress spinner
 * in its place. The name comes from a string resource and the description from a plain string.
 */
package com.garrobex.privacydashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.privacydashboard.safeguard.SafeguardItem;

import java.util.ArrayList;

public class SafeguardAdapter extends ArrayAdapter<SafeguardItem> {
    private int layoutResId;
    private Context context;
    /**
     * This is the same list that is passed to super; getView indexes it by position.
     */
    private ArrayList<SafeguardItem> items;

    public SafeguardAdapter(Context context, int textViewResourceId,
                   ArrayList<SafeguardItem> items) {
        super(context, textViewResourceId, items);
        this.layoutResId = textViewResourceId;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // Only a missing row is inflated. A reused row keeps its old state, so every branch below
        // sets both the icon and the progress visibility.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResId, parent, false);
        }

        ImageView icon = (ImageView)row.findViewById(R.id.item_icon);
        ProgressBar progress = (ProgressBar)row.findViewById(R.id.item_icon_progress);
        TextView name = (TextView)row.findViewById(R.id.name);
        TextView description = (TextView)row.findViewById(R.id.desc);

        SafeguardItem item = items.get(position);

        int iconId = item.getIconRes();
        // For example, an icon id of 0 hides the icon and shows the spinner.
        if (iconId > 0) {
            icon.setImageResource(iconId);
            icon.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }

        int nameId = item.getNameRes();
        // A name id of 0 or less, or no description, clears the text a reused row still shows.
        if (nameId > 0) {
            name.setText(nameId);
        } else {
            name.setText(null);
        }

        String descriptionString = item.getDescription();
        if (descriptionString != null) {
            description.setText(descriptionString.toCharArray(), 0, descriptionString.length());
        } else {
            description.setText(null);
        }

        return row;
    }
}
