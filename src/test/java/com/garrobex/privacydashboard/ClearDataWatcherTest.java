/*
 * Starts ClientService on the DataLayerRig device and checks that its clear-data watcher kills the
 * process only when the indicator file, created when the service starts, is deleted. File events
 * are fed straight to the watcher's FileObserver, which is reached by reflection through the
 * service's clearDataWatcher field.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.FileObserver;
import android.os.Process;

import com.garrobex.privacydashboard.content.DataLayerRig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * While ClientService runs, clearing the app's data ends the process, so the provider, the
 * preferences and the database key start afresh.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearDataWatcherTest {

    @Test
    public void clearingAppDataEndsTheProcess() throws Exception {
        Application app = DataLayerRig.device();
        ServiceController<ClientService> service = DataLayerRig.startClientService(app);
        File indicator = new File(app.getFilesDir(), "clear_data_indicator");
        // The service creates the indicator when it starts, and the file's removal signals that
        // the app's data was cleared.
        assertTrue(indicator.exists());

        // The system reports each inotify event on the watched file; only its deletion counts.
        // (Robolectric's file observer reports a deleted file as DELETE, not DELETE_SELF, so
        // the system's report is handed over here.)
        ClearDataWatcher watcher = ReflectionHelpers.getField(service.get(), "clearDataWatcher");
        FileObserver observer = ReflectionHelpers.getField(watcher, "observer");
        // Changes that leave the file in place, such as MODIFY and ATTRIB, do not end the process.
        observer.onEvent(FileObserver.MODIFY, null);
        observer.onEvent(FileObserver.ATTRIB, null);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // The file is deleted first, as the system would delete it, before DELETE_SELF is
        // reported.
        assertTrue(indicator.delete());
        observer.onEvent(FileObserver.DELETE_SELF, null);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
