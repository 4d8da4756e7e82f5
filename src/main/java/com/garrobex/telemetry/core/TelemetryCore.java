package com.garrobex.telemetry.core;

import android.app.Application;

import com.garrobex.telemetry.Logger;
import com.garrobex.telemetry.Telemetry;
import com.garrobex.telemetry.TelemetryClient;

/**
 * Sets up the telemetry library for an application.
 */
public final class TelemetryCore {

    private TelemetryCore() {}

    /**
     * Creates a managed TelemetryClient, which starts and binds the telemetry service when the
     * first event is sent, registers its consent and restriction receivers and hands it to
     * Telemetry. Later calls keep the first client.
     */
    public static synchronized void init(Application app) {
        if (Telemetry.isInitialized()) {
            Logger.debug("apiDDT", "Telemetry already initialized");
            return;
        }
        TelemetryClient client = new TelemetryClient(app);
        client.registerReceivers();
        Telemetry.setClient(client);
        Logger.info("apiDDT", "Telemetry initialized for " + app.getPackageName());
    }
}
