/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2.a;

/**
 * A transfer stopped partway.
 */
public class f extends a {

    public f(Throwable cause) {
        super(cause);
    }
}
