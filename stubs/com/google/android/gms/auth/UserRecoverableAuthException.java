/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth-base, served only as an AAR).
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A sign-in the user can complete on the screen the intent opens.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
