/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served).
 */
package com.dropbox.client2.session;

/**
 * A session with Dropbox.
 */
public interface Session {

    /**
     * The access type: the app sees only its own app folder.
     */
    enum AccessType {
        APP_FOLDER
    }

    /**
     * The access token, or null when the app is not linked.
     */
    AccessTokenPair getAccessTokenPair();
}
