/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2.a;

/**
 * An answer could not be read.
 */
public class e extends a {

    public e(Throwable cause) {
        super(cause);
    }
}
