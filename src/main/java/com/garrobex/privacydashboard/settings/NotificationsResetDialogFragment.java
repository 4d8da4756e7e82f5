/*
 * Shows a confirmation dialog for a global notification level picked on a host screen's spinner.
 * newInstance stores the level's position in the arguments, and onCreateDialog reads it back to
 * build the dialog. Confirming stores the level as the default and writes it to every notfSettings
 * row, then resyncs the spinner. Cancelling, pressing Back or tapping outside only resyncs the
 * spinner, so after a refusal the spinner shows the stored level again. The spinner is looked up
 * by id on the host activity; if the host has neither id, nothing is resynced.
 */
package com.garrobex.privacydashboard.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.Telemetry;
import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.widgets.NotificationSpinner;

/**
 * Asks the user to confirm a new global notification level. Confirming stores the level as the
 * default and applies it to every per-app and per-sensor setting, replacing custom choices.
 * Either way the host's level spinner is brought back in step with the stored level.
 */
public class NotificationsResetDialogFragment extends DialogFragment {
  private static final String logTag = NotificationsResetDialogFragment.class.getSimpleName();

  /**
   * Argument key under which newInstance stores the position and onCreateDialog reads it.
   */
  private static final String ARG_POSITION = "position";

  /**
   * @param position The chosen notification level, a position of notification_filter_array.
   */
  public static NotificationsResetDialogFragment newInstance(int position) {
    NotificationsResetDialogFragment fragment = new NotificationsResetDialogFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_POSITION, position);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The position indexes notification_filter_array directly, so it must lie within that array's
    // bounds or the next line throws.
    final int position = getArguments().getInt(ARG_POSITION);
    String level = getResources().getStringArray(R.array.notification_filter_array)[position];

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.notification_reset_dialog_title)
        .setMessage(getString(R.string.notification_reset_dialog_text, level))
        .setPositiveButton(R.string.notification_reset_dialog_confirm,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // The level is stored before the resync, so updateHostSpinner reads the new value
                // rather than the old one.
                applyNotificationsSetting(getActivity(), position);
                updateHostSpinner();
              }
            })
        .setNegativeButton(R.string.notification_reset_dialog_cancel,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                updateHostSpinner();
              }
            });
    return builder.create();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    // Back presses and taps outside the dialog end up here instead of at the negative button, and
    // they resync the spinner just as a refusal does.
    updateHostSpinner();
  }

  /**
   * Stores the level as the global setting and writes it to every notfSettings row.
   */
  private static void applyNotificationsSetting(Context context, int position) {
    DtekUtils.logDebug(logTag, "Resetting all notification settings to " + position, Log.DEBUG);
    DtekUtils.setNotificationsSetting(context, position);

    ContentValues values = new ContentValues();
    values.put("notfSettings_enabled", position);
    // A null selection matches every row, so each per-app and per-sensor choice is overwritten
    // with the new level.
    context.getContentResolver().update(DashboardContract.NotfSettings.uri, values, null, null);

    Telemetry.logNotificationChange(null, null,
        Telemetry.getNotificationFilterName(context, position));
  }

  /**
   * Shows the stored level on the host's spinner (NotificationSettingsActivity or
   * CustomNotificationsActivity). The position is stored on the spinner first, so the selection
   * this causes is not taken for a user choice.
   */
  private void updateHostSpinner() {
    FragmentActivity activity = getActivity();
    // getActivity is null once the fragment is detached, for example if the click arrives after
    // the host has gone.
    if (activity == null) {
      return;
    }
    View spinner = activity.findViewById(R.id.default_notification_spinner);
    // The first id found on the host wins; the second is only tried when the first is absent.
    if (spinner == null) {
      spinner = activity.findViewById(R.id.notification_set_all);
    }
    // instanceof is also false for null, so a host with neither id is left alone.
    if (spinner instanceof NotificationSpinner) {
      ((NotificationSpinner) spinner).setNotificationPos(
          DtekUtils.getNotificationsSetting(activity), null);
    }
  }
}
