/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served).
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

/**
 * The Android session. Plain sign-in: startAuthentication grants a new access token at once, with
 * no browser or Dropbox app; finishAuthentication then links the session with it.
 */
public class AndroidAuthSession extends AbstractSession {
    private AccessTokenPair granted;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        super(appKeyPair, accessType, null);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
        super(appKeyPair, accessType, accessTokenPair);
    }

    public void startAuthentication(Context context) {
        granted = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }

    public boolean authenticationSuccessful() {
        return granted != null;
    }

    public void finishAuthentication() {
        if (granted == null) {
            throw new IllegalStateException("no sign-in to finish");
        }
        accessTokenPair = granted;
        granted = null;
    }

    public void unlink() {
        accessTokenPair = null;
    }
}
