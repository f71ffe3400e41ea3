/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2.a;

/**
 * An error answer: b is the HTTP status, a the body.
 */
public class h extends a {
    public final g a;
    public final int b;

    public h(int status, String error) {
        super(status + " " + error);
        this.b = status;
        this.a = new g(error, null);
    }
}
