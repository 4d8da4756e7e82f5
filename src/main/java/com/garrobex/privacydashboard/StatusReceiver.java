/*
 * Starts the client service when this app's own CALCULATE action arrives and ignores every other
 * action.
 */
package com.garrobex.privacydashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StatusReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = StatusReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        DtekUtils.logDebug(LOG_TAG, "onReceive: " + intent.getAction(), Log.DEBUG);
        if (intent.getAction().equals("privacydashboard.intent.action.CALCULATE")) {
            // The third flag is true here, whereas the boot path in StartupReceiver passes false.
            DtekUtils.startClientService(context, true, false, true);
        }

    }
}
