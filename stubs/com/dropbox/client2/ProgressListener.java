/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served).
 */
package com.dropbox.client2;

/**
 * Progress of a transfer: onProgress(bytes done, total bytes).
 */
public abstract class ProgressListener {

    public abstract void onProgress(long bytes, long total);
}
