/*
 * Stand-in for microlog4android's Logger: hands on to android.util.Log.
 */
package com.microlog4android;

import android.util.Log;

public class Logger {

    private static final String TAG = "EaseBackup";

    public void debug(String message) {
        Log.d(TAG, message);
    }
}
