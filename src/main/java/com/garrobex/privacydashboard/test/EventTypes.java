package com.garrobex.privacydashboard.test;

import com.garrobex.privacydashboard.SensorUtils;

/**
 * Values shared by the test event helpers.
 */
public class EventTypes {
    /**
     * Sensors that TestEventHelper can report: location, contacts, messaging, microphone and
     * camera.
     */
    public static int[] sensors = {SensorUtils.SENSOR_LOCATION_ID, SensorUtils.SENSOR_CONTACTS_ID,
            SensorUtils.SENSOR_MESSAGING_ID, SensorUtils.SENSOR_MIC_ID, SensorUtils.SENSOR_CAMERA_ID};

    /**
     * Uid of the test package, -1 until TestEventHelper.getTestAppUid has found it.
     */
    public static int testAppUid = -1;
}
