/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served).
 */
package com.dropbox.client2.exception;

/**
 * Reading or writing the stored files failed.
 */
public class DropboxIOException extends DropboxException {

    public DropboxIOException(Throwable cause) {
        super(cause);
    }
}
