/*
 * Adapts a list of safeguard items to grid cells that show a name, a description and an icon, or a
 * progress spinner in the icon's place. getView reuses the recycled cell when it is given one and
 * sets every field on each call. It reads items by index from the list handed to the constructor.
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

public class SystemItemAdapter extends ArrayAdapter<SafeguardItem> {

    private int layoutId;
    /**
     * The same list passed to the superclass; getView indexes it directly rather than through
     * getItem.
     */
    private ArrayList<SafeguardItem> items;
    /**
     * Used only to obtain the layout inflater service.
     */
    private Context context;

    public SystemItemAdapter(Context context, int layoutId, ArrayList<SafeguardItem> items) {
        super(context, layoutId, items);

        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView keeps its previous content until the fields below are set.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutId, parent, false);
        }

        ImageView icon = (ImageView) convertView.findViewById(R.id.item_icon);
        ProgressBar iconProgress = (ProgressBar) convertView.findViewById(R.id.item_icon_progress);
        TextView nameTxt = (TextView) convertView.findViewById(R.id.name);
        TextView descTxt = (TextView) convertView.findViewById(R.id.desc);

        SafeguardItem item = items.get(position);

        int resourceId = item.getIconRes();
        // A positive icon resource shows the icon; zero or less hides it and shows the progress
        // bar in its place.
        if (resourceId > 0) {
            icon.setImageResource(resourceId);
            icon.setVisibility(View.VISIBLE);
            iconProgress.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.GONE);
            iconProgress.setVisibility(View.VISIBLE);

        }

        resourceId = item.getNameRes();
        // With a non-positive name resource, or no description, the text is cleared.
        if (resourceId > 0) nameTxt.setText(resourceId);
        else nameTxt.setText(null);

        String desc = item.getDescription();
        // The character range covers the whole string, so the full description is shown.
        if (desc != null) descTxt.setText(desc.toCharArray(), 0, desc.length());
        else descTxt.setText(null);

        return convertView;
    }
}
