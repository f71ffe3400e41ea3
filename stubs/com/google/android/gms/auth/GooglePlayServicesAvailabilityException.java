/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth-base, served only as an AAR).
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Play services are missing or out of date; google-api-client-android reads the status code.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
