/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2.a;

/**
 * The local storage is full.
 */
public class d extends a {

    public d(Throwable cause) {
        super(cause);
    }
}
