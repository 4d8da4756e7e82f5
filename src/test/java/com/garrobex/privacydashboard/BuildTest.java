package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources apk that aapt makes is the one Robolectric loads. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void appResourcesLoad() {
        assertEquals("Privacy Dashboard", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
