/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2.a;

/**
 * Base of the Dropbox errors.
 */
public class a extends Exception {

    public a(String message) {
        super(message);
    }

    public a(Throwable cause) {
        super(cause);
    }
}
