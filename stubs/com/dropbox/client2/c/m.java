/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2.c;

/**
 * A session: the app key and, once linked, the access token.
 */
public abstract class m {
    protected final l appKeyPair;
    protected final n accessType;
    protected k accessTokenPair;

    protected m(l appKeyPair, n accessType, k accessTokenPair) {
        this.appKeyPair = appKeyPair;
        this.accessType = accessType;
        this.accessTokenPair = accessTokenPair;
    }

    /**
     * The access token, or null when the app is not linked.
     */
    public k e() {
        return accessTokenPair;
    }
}
