/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth-base, served only as an AAR).
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
