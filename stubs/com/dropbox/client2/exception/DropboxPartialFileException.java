/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served).
 */
package com.dropbox.client2.exception;

/**
 * A transfer stopped partway.
 */
public class DropboxPartialFileException extends DropboxException {

    public DropboxPartialFileException(Throwable cause) {
        super(cause);
    }
}
