/*
 * Checked exception the security classes throw on cipher, key or decoding failures, keeping the
 * underlying cause when one exists.
 */
package com.garrobex.privacydashboard.security;

class CryptoException extends Exception {
    protected CryptoException(String detailMessage) {
        super(detailMessage);
    }

    protected CryptoException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    protected CryptoException(Throwable throwable) {
        super(throwable);
    }
}
