/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served).
 */
package com.dropbox.client2.exception;

/**
 * The file is too large to upload.
 */
public class DropboxFileSizeException extends DropboxException {

    public DropboxFileSizeException(Throwable cause) {
        super(cause);
    }
}
