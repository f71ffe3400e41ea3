/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2.c;

/**
 * The app's key and secret.
 */
public class l {
    public final String a;
    public final String b;

    public l(String key, String secret) {
        this.a = key;
        this.b = secret;
    }
}
