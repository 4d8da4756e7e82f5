/*
 * Base screen for one safeguard item. Subclasses supply the item through createSafeguard and the
 * button actions, and this class draws the item's icon, texts and buttons into the shared
 * activity_safeguard_base layout. onCreate wires the buttons, registers the activity as the item's
 * change listener, asks the item to update and renders it. onResume updates again and starts the
 * telemetry stay timer that onPause ends, onStateChanged re-renders whenever the item reports a
 * change, and onDestroy unregisters the listener.
 */
package com.garrobex.privacydashboard.safeguard;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.Telemetry;

public abstract class SafeguardBaseActivity extends Activity implements SafeguardItem.ItemChangeListener {
    private static final String tag = SafeguardBaseActivity.class.getSimpleName();

    protected SafeguardItem safeguard;

    protected abstract SafeguardItem createSafeguard();

    protected abstract void onButtonClick();

    /**
     * Empty by default, so the second button does nothing unless a subclass overrides this.
     */
    protected void onSecondButtonClick() { }

    private void applyStatusIcon() {
        setStatusIcon(safeguard.getStatusIconResId());
    }

    /**
     * Resource ids of 0 or less and null strings are skipped, which leaves what the view already
     * shows; both button visibilities are always applied.
     */
    protected void updateContent() {
        applyStatusIcon();

        int buttonId = safeguard.getButtonResId();
        if (buttonId > 0)
            setButtonText(buttonId);

        buttonId = safeguard.getSecondButtonResId();
        if (buttonId > 0)
            setSecondButtonText(buttonId);

        setButtonVisible(safeguard.isButtonVisible());
        setSecondButtonVisible(safeguard.isSecondButtonVisible());

        int textId = safeguard.getStatusTextResId();
        if (textId > 0)
            setStatusTextRes(textId);

        // Descriptions are fetched as ready strings through the base context rather than as
        // resource ids.
        String text = safeguard.getDescription(getBaseContext());
        if (text != null)
            setDescription(text);

        text = safeguard.getSecondDescription(getBaseContext());
        if (text != null)
            setSecondDescription(text);
    }

    /**
     * These setters look views up by id in activity_safeguard_base, so they work only after
     * setContentView in onCreate.
     */
    protected void setStatusTextRes(int textResId) {
        ((TextView) findViewById(R.id.status)).setText(textResId);
    }

    protected void setStatusText(String statusText) {
        ((TextView) findViewById(R.id.status)).setText(statusText);
    }

    protected void setStatusIcon(int iconRes) {
        ((ImageView) findViewById(R.id.status_icon)).setImageResource(iconRes);
    }

    protected void setDescription(String text) {
        ((TextView) findViewById(R.id.description)).setText(text);
    }

    protected void setButtonText(int textRes) {
        ((TextView) findViewById(R.id.button)).setText(textRes);
    }

    protected void setButtonVisible(boolean visible) {
        ((TextView) findViewById(R.id.button)).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setSecondButtonVisible(boolean visible) {
        ((TextView) findViewById(R.id.second_button)).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setSecondDescription(String text) {
        ((TextView) findViewById(R.id.second_description)).setText(text);
    }

    protected void setSecondButtonText(int textResId) {
        ((TextView) findViewById(R.id.second_button)).setText(textResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safeguard_base);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A RuntimeException thrown by a subclass action is logged as a warning instead of
                // crashing the activity.
                try {
                    onButtonClick();
                } catch (RuntimeException ex) {
                    Log.w(tag, ex);
                }
            }
        });
        findViewById(R.id.second_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onSecondButtonClick();
                } catch (RuntimeException ex) {
                    Log.w(tag, ex);
                }
            }
        });

        safeguard = createSafeguard();
        // The listener is added before updateState, so any change the item reports during that
        // call reaches onStateChanged.
        safeguard.addListener(this);

        safeguard.updateState(this);

        setTitle(safeguard.getTitleResId());
        updateContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        safeguard.removeListener(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Telemetry.endStayTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The Activity lifecycle calls onResume soon after onCreate, so on first display
        // updateState runs twice; later resumes read the state again when the user returns.
        safeguard.updateState(this);

        // The timer is keyed by the subclass's simple name, not by this base class's name.
        Telemetry.startStayTimer(this.getClass().getSimpleName());
    }

    @Override
    public void onStateChanged(SafeguardItem item) {
        updateContent();
    }
}
