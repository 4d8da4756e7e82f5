package com.garrobex.privacydashboard.test;

/**
 * Values shared by the test event helpers.
 */
public class EventTypes {
    /**
     * Sensors that TestEventHelper can report: location, contacts, messaging, microphone and
     * camera.
     */
    public static int[] sensors = {1, 2, 3, 4, 5};

    /**
     * Uid of the test package, -1 until TestEventHelper.getTestAppUid has found it.
     */
    public static int testAppUid = -1;
}
