/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2.a;

/**
 * The session holds no access token: the app is not linked.
 */
public class j extends a {

    public j() {
        super("unlinked");
    }
}
