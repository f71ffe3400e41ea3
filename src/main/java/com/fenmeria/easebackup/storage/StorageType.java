package com.fenmeria.easebackup.storage;

/**
 * Kind of storage volume. The backup path preference stores the ordinal.
 */
public enum StorageType {
    /** the primary external storage */
    PRIMARY
}
