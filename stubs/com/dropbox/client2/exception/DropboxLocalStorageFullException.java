/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served).
 */
package com.dropbox.client2.exception;

/**
 * The local storage is full.
 */
public class DropboxLocalStorageFullException extends DropboxException {

    public DropboxLocalStorageFullException(Throwable cause) {
        super(cause);
    }
}
