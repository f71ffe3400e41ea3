/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2.c;

/**
 * An access token: a is the key, b the secret.
 */
public class k {
    public final String a;
    public final String b;

    public k(String key, String secret) {
        this.a = key;
        this.b = secret;
    }
}
