/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2.a;

/**
 * Reading or writing the stored files failed.
 */
public class c extends a {

    public c(Throwable cause) {
        super(cause);
    }
}
