/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2.a;

/**
 * The file is too large to upload.
 */
public class b extends a {

    public b(Throwable cause) {
        super(cause);
    }
}
