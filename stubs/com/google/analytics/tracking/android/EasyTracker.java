/*
 * Stand-in for Google Analytics v2's EasyTracker (an analytics service, not served here).
 * It hands out one Tracker that records nothing.
 */
package com.google.analytics.tracking.android;

public class EasyTracker {

    private static final Tracker TRACKER = new Tracker();

    private EasyTracker() {
    }

    public static Tracker getTracker() {
        return TRACKER;
    }
}
