/*
 * Stand-in for Google Analytics v2's Tracker: every hit is dropped, nothing is recorded or sent.
 */
package com.google.analytics.tracking.android;

public class Tracker {

    public void sendEvent(String category, String action, String label, Long value) {
    }

    public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
    }

    public void sendException(String description, boolean fatal) {
    }
}
