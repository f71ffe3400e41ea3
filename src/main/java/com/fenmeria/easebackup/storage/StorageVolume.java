package com.fenmeria.easebackup.storage;

import java.io.File;

/**
 * A storage volume. Backups and their history live in its "EaseBackup" folder.
 */
public interface StorageVolume {

    /**
     * Root folder of the volume.
     */
    File getDirectory();

    boolean isWritable();

    boolean isAvailable();

    StorageType getStorageType();

}
