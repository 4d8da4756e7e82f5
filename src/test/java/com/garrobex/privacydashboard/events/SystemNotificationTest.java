/*
 * Checks the service's system notifications: -1 for low storage, posted on the provider's
 * broadcast, and -4 for an OS-integrity report after boot. The first test destroys and restarts
 * the service within one process, to show that low storage still posts after the restart. The
 * second test shows that the integrity notification waits for a report, is reposted on a locale
 * change, and is not posted for a second report.
 */
package com.garrobex.privacydashboard.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garrobex.a.CertificateManager;
import com.garrobex.privacydashboard.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Low storage, OS-integrity change after boot, and their notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemNotificationTest {
    private ServiceHost host;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        host = new ServiceHost();
        notificationManager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    private Notification posted(int id) {
        return shadowOf(notificationManager).getNotification(id);
    }

    /**
     * The broadcast the provider sends when a write fails for lack of space.
     */
    private void lowStorage() {
        // host.settle lets the broadcast's work finish before the caller checks what was posted.
        host.app.sendBroadcast(new Intent("com.garrobex.privacydashboard.NotificationManager.LOW_STORAGE_INTENT_ACTION"));
        host.settle();
    }

    @Test
    public void lowStorageNotifiesBeforeAnyEventAndAfterRestart() {
        host.start();
        lowStorage();
        assertEquals("Storage almost full", posted(-1).extras.getString(Notification.EXTRA_TITLE));

        // the service is destroyed and created again in the same process
        notificationManager.cancelAll();
        host.controller.destroy();
        host.controller = null;
        host.app.startService(new Intent(host.app, com.garrobex.privacydashboard.ClientService.class));
        host.bringUp();
        lowStorage();
        assertTrue(posted(-1) != null);
    }

    @Test
    public void integrityReportAfterBootNotifiesOnce() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        host.bringUp();
        // Boot alone posts nothing; -4 appears only once a report is inserted.
        assertFalse(posted(-4) != null);

        CertificateManager.insertReport();
        host.settle();
        assertEquals("OS integrity problem", posted(-4).extras.getString(Notification.EXTRA_TITLE));
        // a new language: posted again in it
        Notification before = posted(-4);
        host.app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        host.settle();
        // A different Notification object under the same id shows that it was rebuilt rather than
        // kept.
        assertTrue(posted(-4) != null && posted(-4) != before);
        // the service reads one report only
        notificationManager.cancel(-4);
        CertificateManager.insertReport();
        host.settle();
        // After the cancel, a second report posts nothing.
        assertFalse(posted(-4) != null);
    }
}
