/*
 * Stand-in for microlog4android's LoggerFactory (not served): its logger hands each message on to android.util.Log.
 */
package com.microlog4android;

public class LoggerFactory {

    private static final Logger LOGGER = new Logger();

    private LoggerFactory() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
