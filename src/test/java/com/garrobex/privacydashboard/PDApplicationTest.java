package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its manifest: the host creates PDApplication over the resources aapt made. */
@RunWith(RobolectricTestRunner.class)
public class PDApplicationTest {
    @Test
    public void applicationStartsFromTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PDApplication);
        assertEquals("Privacy Dashboard", app.getString(R.string.app_name));
    }
}
