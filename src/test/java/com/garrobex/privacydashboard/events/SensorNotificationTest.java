/*
 * Follows sensor accesses reported through the platform double, through the running service, to
 * the notification shelf and the alerts table. setUp installs one app that asks for contacts,
 * camera and SMS, then starts the service. Each test notes accesses, lets work settle, and waits
 * on notification state. A package notification is tagged with its package id as text, while the
 * others carry no tag and a fixed negative id; that is how packageNotification and active tell the
 * two apart.
 */
package com.garrobex.privacydashboard.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.garrobex.privacydashboard.ServiceHost;
import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Sensor accesses become package notifications and alert rows; viewing, swiping and
 * dismissing all clear them.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorNotificationTest {
    private static final String PKG = ServiceHost.PKG;
    private static final int UID = ServiceHost.UID;
    private ServiceHost host;
    private NotificationManager notificationManager;
    private long packageId;

    @Before
    public void setUp() {
        host = new ServiceHost();
        host.installApp(PKG, UID, "android.permission.READ_CONTACTS", "android.permission.CAMERA",
                "android.permission.SEND_SMS");
        host.start();
        notificationManager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Read after start, once the service has registered the installed app; the tag lookups
        // depend on this id.
        packageId = StorageUtils.getPackageIdByName(host.app, PKG);
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    private Notification packageNotification() {
        for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
            // Matches by tag only, so a notification under any id with this tag counts.
            if (String.valueOf(packageId).equals(sbn.getTag())) {
                return sbn.getNotification();
            }
        }
        return null;
    }

    private String packageText() {
        Notification notification = packageNotification();
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private boolean active(int id) {
        for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
            // Requiring a null tag keeps a package notification that shares the id from being
            // counted.
            if (sbn.getTag() == null && sbn.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * The broadcast the usage tracker sends when the user looks at a package's sensor.
     */
    private void view(int sensor) {
        Intent i = new Intent("com.garrobex.privacydashboard.NotificationManager.ACTION_VIEW");
        i.putExtra("com.garrobex.privacydashboard.NotificationManager.EXTRA_PACKAGE_NAME", PKG);
        i.putExtra("com.garrobex.privacydashboard.NotificationManager.EXTRA_PACKAGE_ID", packageId);
        i.putExtra("com.garrobex.privacydashboard.NotificationManager.EXTRA_SENSOR_ID", sensor);
        host.app.sendBroadcast(i);
    }

    @Test
    public void accessesNotifyAndViewingClears() {
        host.platform.noteReadContactEvent(UID, PKG, 1, "Ann");
        host.platform.noteCameraEvent(UID, PKG);
        host.settle();

        // Waits for both the package notification and the untagged -5 one, which the camera access
        // brings.
        assertTrue(host.await(() -> packageNotification() != null && active(-5)));
        Notification notification = packageNotification();
        assertEquals("Snoop", notification.extras.getString(Notification.EXTRA_TITLE));
        // Only the contacts access shows in the package text, although both accesses were noted.
        assertEquals("Accessed your contacts in the background", packageText());
        // contacts: a normal alert; a background camera use by an untrusted app: a sensitive one
        assertEquals(Arrays.asList(Arrays.asList("1", PKG, "2"), Arrays.asList("3", PKG, "5")),
                host.rows(DashboardContract.Alerts.uri, null, "_alertType", "alerts_packageName", "alerts_sensorId"));

        // Viewing both sensors clears the package notification, and -5 stays, so viewing does not
        // touch it.
        view(5);
        view(2);
        assertTrue(host.await(() -> packageNotification() == null));
        assertTrue(active(-5));
    }

    @Test
    public void swipedOrDismissedNotificationsAreForgotten() throws Exception {
        // A running foreground process with the app's uid makes the next contacts access read as
        // made while the app is open.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                PKG, 4242, new String[]{PKG});
        process.uid = UID;
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        host.platform.noteReadContactEvent(UID, PKG, 1, "Ann");
        host.settle();
        assertTrue(host.await(() -> "Accessed your contacts while open".equals(packageText())));

        // the user swipes it away; a later background access is told as such
        packageNotification().deleteIntent.send();
        notificationManager.cancel(String.valueOf(packageId), 0);
        host.settle();
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.emptyList());
        // With no running processes, the second access is told as a background access.
        host.platform.noteReadContactEvent(UID, PKG, 2, null);
        host.settle();
        assertTrue(host.await(() -> "Accessed your contacts in the background".equals(packageText())));

        host.platform.noteCameraEvent(UID, PKG);
        // Low storage posts the untagged -1 notification next to the camera's -5.
        host.app.sendBroadcast(new Intent("com.garrobex.privacydashboard.NotificationManager.LOW_STORAGE_INTENT_ACTION"));
        host.settle();
        assertTrue(host.await(() -> active(-5) && active(-1)));

        // dismiss all, as the settings screen sends it: package and system notifications go
        host.app.sendBroadcast(new Intent("com.garrobex.privacydashboard.NotificationManager.ACTION_DISMISS_ALL"));
        // Dismiss all removes the package notification and -1 but leaves -5.
        assertTrue(host.await(() -> packageNotification() == null && !active(-1)));
        assertTrue(active(-5));
    }
}
