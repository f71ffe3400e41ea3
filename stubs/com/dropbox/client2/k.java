/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2;

/**
 * Progress of a transfer: a(bytes done, total bytes).
 */
public abstract class k {

    public abstract void a(long bytes, long total);
}
