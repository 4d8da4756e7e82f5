/*
 * Ends the app's process when a marker file in its private files directory is deleted.
 * startWatching creates the file if needed and attaches a FileObserver to it; stopWatching
 * detaches the observer. The observer reacts only to the watched file itself being removed.
 */
package com.garrobex.privacydashboard;

import android.content.Context;
import android.os.FileObserver;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class ClearDataWatcher {
    private static final String TAG = ClearDataWatcher.class.getSimpleName();
    ClearDataObserver observer;
    private Context context;
    public ClearDataWatcher(Context context) {
        this.context = context;
    }

    private File getOrCreateFile(String filename) {
        File file = new File(context.getFilesDir(), filename);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                // A null result tells startWatching the file could not be created, and then no
                // observer is set up.
                file = null;
            }
        }
        return file;
    }

    public synchronized void startWatching() {
        File clearIndicator = getOrCreateFile("clear_data_indicator");
        if (clearIndicator != null) {
            DtekUtils.logDebug(TAG , "start watching", Log.DEBUG);
            // Each call replaces the previous observer reference, so stopWatching only stops the
            // most recent one.
            observer = new ClearDataObserver(clearIndicator.getPath());
            observer.startWatching();
        }
    }

    public void stopWatching() {
        if (observer != null) {
            DtekUtils.logDebug(TAG, "stop watching", Log.DEBUG);
            observer.stopWatching();
        }
    }

    private class ClearDataObserver extends FileObserver {

        public ClearDataObserver(String path) {
            super(path);
        }

        @Override
        public void onEvent(int event, String path) {
            // DELETE_SELF fires only when the watched file itself is deleted; other events on it
            // are ignored.
            if (event == FileObserver.DELETE_SELF) {
                DtekUtils.logDebug(TAG, "file removed", Log.DEBUG);
                // kill the process when the indicator file is removed
                Process.killProcess(Process.myPid());
            }
        }
    }

}
