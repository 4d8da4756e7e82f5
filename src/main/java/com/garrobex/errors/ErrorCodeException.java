package com.garrobex.errors;

/**
 * Checked exception that carries a numeric error code, e.g. -2 for an empty application name,
 * -3 for an empty version, -5 for invalid JSON or a structured event without action and
 * category, -6 for funnel errors and -8 for a reserved attribute set by the caller.
 */
public class ErrorCodeException extends Exception {

    private final int code;

    public ErrorCodeException(int code) {
        super("Error code: " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
