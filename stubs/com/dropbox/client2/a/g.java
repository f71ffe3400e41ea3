/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2.a;

/**
 * The body of an error answer: the error and the text to show the user.
 */
public class g {
    public final String a;
    public final String b;

    public g(String error, String userError) {
        this.a = error;
        this.b = userError;
    }
}
