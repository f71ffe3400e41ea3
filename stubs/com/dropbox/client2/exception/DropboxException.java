/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served).
 */
package com.dropbox.client2.exception;

/**
 * Base of the Dropbox errors.
 */
public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
