/*
 * Callback run by CalloutView.dismiss for each registered listener after the callout is hidden.
 */
package com.garrobex.callout;

public interface DismissListener {
    void onDismiss();
}
