package com.garrobex.privacydashboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

/**
 * Class displayed as a dialog to explain the use of the
 * app with the contacts and location permissions.
 */
public class IntroPermissionDialog extends DialogFragment {

    private static String paragraphOpen = "<p>";
    private static String paragraphClose = "</p>";

    /**
     * Builds one HTML message from four string resources, each wrapped in <p> so Html.fromHtml
     * renders them as separate paragraphs.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // create the message appending the corresponding data
        StringBuffer template = new StringBuffer();
        template.append(paragraphOpen)
                .append(String.format(
                        getString(R.string.introPermissionContentIntro))).append(paragraphClose)
                .append(paragraphOpen)
                .append(String.format(
                        getString(R.string.introPermissionContentContacts))).append(paragraphClose)
                .append(paragraphOpen)
                .append(String.format(
                        getString(R.string.introPermissionContentLocation))).append(paragraphClose)
                .append(paragraphOpen)
                .append(String.format(
                        getString(R.string.introPermissionContentOutro))).append(paragraphClose);

        int apiLevel = Build.VERSION.SDK_INT;
        // The two-argument fromHtml exists from N onward; older releases take the one-argument form.
        @SuppressWarnings("deprecation")
        final Spanned formattedMessage = apiLevel >= Build.VERSION_CODES.N
                ? Html.fromHtml(template.toString(), Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(template.toString());
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so back or an outside tap cannot close it; only the buttons do. The
        // negative button also finishes the host activity, so declining leaves the screen.
        builder.setTitle(R.string.introPermissionTitle)
                .setMessage(formattedMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.sensitive_access_ok,
                        new DialogInterface.OnClickListener() {
                            // The positive button needs no work because AlertDialog dismisses
                            // itself after a button click.
                            public void onClick(DialogInterface dialog, int id) {
                                //dimiss the dialog
                            }
                        })
                .setNegativeButton(R.string.sensitive_access_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                                getActivity().finish();
                            }
                        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
