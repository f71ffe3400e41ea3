/*
 * Signals a missing remote item, carrying ERROR_NOT_FOUND as its code.
 */
package com.fenmeria.easebackup.cloud;

public class ItemNotFoundException extends CloudException {

    public ItemNotFoundException() {
        super(CloudResult.ERROR_NOT_FOUND);
    }
}
