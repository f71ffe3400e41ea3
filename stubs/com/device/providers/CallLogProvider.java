/*
 * Stand-in for the device's call log provider (authority call_log), which Robolectric lacks: the
 * calls table with the CallLog.Calls columns the app reads and writes.
 */
package com.device.providers;

public class CallLogProvider extends SQLiteProvider {

    public CallLogProvider() {
        super("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER, duration INTEGER)");
    }
}
