/*
 * Tests the manifest's boot and update receivers by resolving them through the package manager and
 * calling onReceive directly, then reading which service start they queued. Both tests use send()
 * and the preference file that holds the boot flag and the reboot counter. The boot test relies on
 * that counter starting at zero in each test's fresh application.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The boot and update receiver as the manifest declares it, given the system's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Delivers the broadcast to each receiver the manifest declares for it, as the system does,
     * and returns the service start it caused, if any.
     */
    private Intent send(Intent intent) throws ClassNotFoundException {
        // Each matching receiver is built new through its no-argument constructor for every
        // delivery; if none matches, nothing runs.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) ReflectionHelpers.callConstructor(Class.forName(info.activityInfo.name)))
                    .onReceive(app, intent);
        }
        // Takes the oldest queued start off the queue and returns null if there is none; a second
        // start from the same broadcast would come back from the next send.
        return shadowOf(app).getNextStartedService();
    }

    private SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE.
        return DtekUtils.getPreferences(app, "com.garrobex.privacydashboard.PREFERENCES", 0);
    }

    @Test
    public void bootStartsTheServiceAndCountsTheBootOnce() throws Exception {
        ComponentName service = new ComponentName(app, ClientService.class);

        // Android 8 and later send both actions for one boot, the locked one first.
        Intent started = send(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        // The service is started explicitly by component and carries no action.
        assertEquals(service, started.getComponent());
        assertNull(started.getAction());
        // The receiver must also leave the service component explicitly enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(service));
        assertEquals(service, send(new Intent(Intent.ACTION_BOOT_COMPLETED)).getComponent());

        // One boot, sent as a locked and an unlocked broadcast, raises the counter only to 1,
        // which isRebootLoop does not treat as a loop.
        assertTrue(preferences().getBoolean("show_boot_notification", false));
        assertEquals(1, preferences().getInt("device_reboot_since_bide_error", 0));
        assertFalse(DtekUtils.isRebootLoop(app));

        // A second boot takes the counter to 2, and isRebootLoop already counts that as a reboot
        // loop.
        send(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, preferences().getInt("device_reboot_since_bide_error", 0));
        assertTrue(DtekUtils.isRebootLoop(app));
    }

    @Test
    public void updatesRestartTheServiceOnlyForThisApp() throws Exception {
        ComponentName service = new ComponentName(app, ClientService.class);
        Uri self = Uri.fromParts("package", app.getPackageName(), null);

        // A replaced package restarts the service outright; a changed package restarts it only
        // when the changed list names the service class or the package itself.
        assertEquals(service, send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)).getComponent());
        assertEquals(service, send(new Intent(Intent.ACTION_PACKAGE_CHANGED, self)
                .putExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST,
                        new String[]{ClientService.class.getName()})).getComponent());
        assertEquals(service, send(new Intent(Intent.ACTION_PACKAGE_CHANGED, self)
                .putExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST,
                        new String[]{app.getPackageName()})).getComponent());
        // A change to another component, here an activity, queues no start, so send returns null.
        assertNull(send(new Intent(Intent.ACTION_PACKAGE_CHANGED, self)
                .putExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST,
                        new String[]{SafeguardActivity.class.getName()})));

        // An update is no boot.
        assertEquals(0, preferences().getInt("device_reboot_since_bide_error", 0));
        // The boot flag is not written at all, not merely left false.
        assertFalse(preferences().contains("show_boot_notification"));
    }
}
