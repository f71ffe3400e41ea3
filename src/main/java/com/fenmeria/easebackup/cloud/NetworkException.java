/*
 * Signals a failed network request, carrying ERROR_NETWORK as its code.
 */
package com.fenmeria.easebackup.cloud;

public class NetworkException extends CloudException {

    public NetworkException() {
        super(CloudResult.ERROR_NETWORK);
    }
}
