package com.fenmeria.easebackup.cloud;

/**
 * A failed cloud request with the CloudResult error code it maps to.
 */
public class CloudException extends Exception {
    private final int errorCode;

    public CloudException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
