/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served).
 */
package com.dropbox.client2.session;

/**
 * An access token: its key and secret.
 */
public class AccessTokenPair extends TokenPair {

    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
