package com.garrobex.privacydashboard.content;

/**
 * Rounds values to a given decimal precision and time values to a given interval.
 */
public class ValueRounder {
    private final double scale;
    private final long interval;

    public ValueRounder() {
        this(1000, 6);
    }

    /**
     * Intervals other than 1 or 1000 fall back to 1000, and a precision outside 0 to 9 falls back
     * to 6.
     */
    public ValueRounder(long interval, int precision) {
        this.interval = IntervalValidator.isValidInterval(interval) ? interval : 1000;
        this.scale = Math.pow(10, precision < 0 || precision >= 10 ? 6 : precision);
    }

    public double round(double value) {
        // Since 0.0 == -0.0, both signed zeros match.
        if(value == -0.0) return value; // zero is returned unchanged
        // Truncates toward zero: with scale 1e6, 1.23456789 gives 1.234567 and -1.23456789 gives
        // -1.234567.
        return (long)(value * scale) / scale;
    }

    public long quantize(long value) {
        // Truncating division: with interval 1000, 12345 gives 12000 and -1500 gives -1000.
        return (value / interval) * interval;
    }

    public static class IntervalValidator {
        public static final boolean isValidInterval(long interval) {
            return interval == 1L || interval == 1000L;
        }
    }
}
