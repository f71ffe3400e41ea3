/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.c.k;
import com.dropbox.client2.c.l;
import com.dropbox.client2.c.m;
import com.dropbox.client2.c.n;

import java.util.UUID;

/**
 * The Android session. Plain sign-in: a(Context) grants a new access token at once, with no
 * browser or Dropbox app; b() then links the session with it.
 */
public class a extends m {
    private k granted;

    public a(l appKeyPair, n accessType) {
        super(appKeyPair, accessType, null);
    }

    public a(l appKeyPair, n accessType, k accessTokenPair) {
        super(appKeyPair, accessType, accessTokenPair);
    }

    public void a(Context context) {
        granted = new k(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }

    public boolean a() {
        return granted != null;
    }

    public void b() {
        if (granted == null) {
            throw new IllegalStateException("no sign-in to finish");
        }
        accessTokenPair = granted;
        granted = null;
    }

    public void c() {
        accessTokenPair = null;
    }
}
