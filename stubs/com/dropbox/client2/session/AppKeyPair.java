/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served).
 */
package com.dropbox.client2.session;

/**
 * The app's key and secret.
 */
public class AppKeyPair extends TokenPair {

    public AppKeyPair(String key, String secret) {
        super(key, secret);
    }
}
