// Stand-in for the platform's device-certificate service callback: what a client of
// com.garrobex.a.CertificateManager is told when a certificate or an integrity report arrives.
package com.garrobex.a;

/**
 * Callback of the device-certificate service.
 */
public interface ServiceCallback {

    /**
     * The device certificate can now be used.
     */
    void certificateAvailable();

    /**
     * A new integrity report was inserted.
     */
    void reportInserted();
}
