/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served).
 */
package com.dropbox.client2.exception;

/**
 * An answer could not be read.
 */
public class DropboxParseException extends DropboxException {

    public DropboxParseException(Throwable cause) {
        super(cause);
    }
}
