/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served).
 */
package com.dropbox.client2.exception;

/**
 * An error answer: error is the HTTP status, body the body.
 */
public class DropboxServerException extends DropboxException {

    /**
     * The body of an error answer: the error and the text to show the user.
     */
    public static class Error {
        public final String error;
        public final String userError;

        public Error(String error, String userError) {
            this.error = error;
            this.userError = userError;
        }
    }

    public final Error body;
    public final int error;

    public DropboxServerException(int status, String error) {
        super(status + " " + error);
        this.error = status;
        this.body = new Error(error, null);
    }
}
