package com.fenmeria.easebackup.storage;

/**
 * Told by StorageManager which storage volumes the history is kept on and which one takes the
 * writes.
 */
public interface BackupHistoryQuery {

    void addStorage(StorageVolume storage);

    void removeStorage(StorageVolume storage);

    void setCurrentStorage(StorageVolume storage);

}
