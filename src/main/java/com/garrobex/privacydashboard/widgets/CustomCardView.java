/*
 * A CardView that applies padding, compat padding, elevation and corner radius from dimension
 * resources as it is created, so each card is styled alike.
 */
package com.garrobex.privacydashboard.widgets;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.garrobex.privacydashboard.R;

/**
 * Wrapper around CardView to more-easily and consistently apply the same styling.
 */
public class CustomCardView extends CardView {

    public CustomCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    private void applyStyle() {
        setContentPadding(padding, padding, padding, padding);
        setUseCompatPadding(true);
        setCardElevation(elevation);
        setRadius(cornerRadius);
    }

    /**
     * Field initializers run after super() and before applyStyle, so these pixel values are ready
     * when it uses them; padding is truncated to whole pixels.
     */
    private final int padding = (int) getResources().getDimension(R.dimen.activity_common_card_padding);
    private final float elevation = getResources().getDimension(R.dimen.activity_common_card_elevation);
    private final float cornerRadius = getResources().getDimension(R.dimen.activity_common_card_corner_radius);

}
