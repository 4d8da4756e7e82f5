/*
 * Reacts to boot, app-update and package-change broadcasts by recording the reboot and starting or
 * restarting the client service. Boot actions set a preference flag, count the reboot and start
 * the service. A package change restarts the service only when its list names this app or the
 * ClientService class.
 */
package com.garrobex.privacydashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class StartupReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = StartupReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent)
    {
        DtekUtils.logDebug(LOG_TAG, "onReceive: " + intent.getAction(), Log.DEBUG);

        // Below API level 26, ignore LOCKED_BOOT_COMPLETED
        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction()) &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction()))
        {
            // For Device rebooted, Set the show boot notification flag
            DtekUtils.getPreferences(context, "com.garrobex.privacydashboard.PREFERENCES",
                    Context.MODE_MULTI_PROCESS)
                    .edit()
                    .putBoolean("show_boot_notification", true)
                    .apply();

            // From API level 26 one boot brings both actions; it is counted on the first
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())) {
                DtekUtils.incrementRebootCount(context);
            }
        }

        // Start Service on ACTION_BOOT_COMPLETED, ACTION_LOCKED_BOOT_COMPLETED and ACTION_MY_PACKAGE_REPLACED.

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(
                intent.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {


                    // The first flag is true on these actions and false in the package-change path
                    // below.
                    DtekUtils.startClientService(context, true, false, false);

        } else if (Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction())) {
            // The extra lists changed component names, and each one is compared with this app's
            // package name and with ClientService's class name.
            String[] packageNames = intent.getStringArrayExtra(
                    Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
            for(String packageName : packageNames) {
                // Restart the service when this package or its ClientService component changed.

                if(context.getPackageName().equals(packageName) ||
                        ClientService.class.getName().equals(packageName)) {
                        DtekUtils.startClientService(context, false, false, false);
                }
            }
        }
    }
}
