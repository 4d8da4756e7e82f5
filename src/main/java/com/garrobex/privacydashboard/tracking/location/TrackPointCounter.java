/*
 * Holds the report count of one location. A new counter already stands for one report, and each
 * increment adds another.
 */
package com.garrobex.privacydashboard.tracking.location;

/**
 * Counts how many times one and the same location (latitude, longitude and time) was reported, so
 * a repeated point is written once with its count instead of once per report.
 */
public class TrackPointCounter {
    /**
     * Starts at 1 because creating the counter counts the first report.
     */
    private long count = 1;

    /**
     * Counts one more report of the location.
     */
    public void increment() {
        count++;
    }

    public long getCount() {
        return count;
    }
}
