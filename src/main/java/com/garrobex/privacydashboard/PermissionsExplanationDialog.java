/*
 * Shows a non-cancelable notice explaining the app's permission needs, with the app name inserted
 * into an HTML string resource. Allowing opens an IntroPermissionDialog, also non-cancelable, and
 * exiting finishes the hosting activity, so the user must pick one of the two.
 */
package com.garrobex.privacydashboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

public class PermissionsExplanationDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String noticeText =
            String.format(getString(R.string.permissions_explanation_miit_preload_app_sec_requirements_cdata),
                getString(R.string.app_name));
        // On N and later the fromHtml overload that takes a flag is used; older releases have only
        // the one-argument form, hence the deprecation suppression.
        @SuppressWarnings("deprecation")
        Spanned bodySpanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
            Html.fromHtml(noticeText, Html.FROM_HTML_MODE_LEGACY) :
            Html.fromHtml(noticeText);

        AlertDialog.Builder permissionBuilder = new AlertDialog.Builder(getActivity());
        permissionBuilder.setMessage(bodySpanned)
            .setCancelable(false)
            .setPositiveButton(R.string.permissions_explanation_miit_allow_access,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Attached to the activity's fragment manager rather than this dialog, so
                        // it lives on its own after this dialog closes.
                        DialogFragment newFragment = new IntroPermissionDialog();
                        newFragment.setCancelable(false);
                        newFragment.show(getActivity().getFragmentManager(), "App Permssions");
                    }
                });
        permissionBuilder.setNegativeButton(R.string.permissions_explanation_miit_exit,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    PermissionsExplanationDialog.this.getActivity().finish();
                }
            });
        return permissionBuilder.create();
    }
}
