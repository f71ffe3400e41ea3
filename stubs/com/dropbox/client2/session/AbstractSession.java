/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served).
 */
package com.dropbox.client2.session;

/**
 * A session: the app key and, once linked, the access token.
 */
public abstract class AbstractSession implements Session {
    protected final AppKeyPair appKeyPair;
    protected final AccessType accessType;
    protected AccessTokenPair accessTokenPair;

    protected AbstractSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
        this.appKeyPair = appKeyPair;
        this.accessType = accessType;
        this.accessTokenPair = accessTokenPair;
    }

    @Override
    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }
}
