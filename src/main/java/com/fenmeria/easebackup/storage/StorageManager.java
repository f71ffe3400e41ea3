package com.fenmeria.easebackup.storage;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;

/**
 * The storage volumes backups can be kept on. There is one, the primary external storage, and it
 * is also the current volume that takes new backups.
 */
public class StorageManager {

    private static StorageManager instance = null;

    private StorageVolume primary = new PrimaryStorageVolume();

    private StorageManager() {
    }

    public static synchronized StorageManager getInstance(Context context) {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    /**
     * The listener is given the volumes by its owner (see BackupManager). The only volume never
     * comes or goes, so there is no later change to tell it about.
     */
    public void addListener(BackupHistoryQuery listener) {
    }

    public Collection<StorageVolume> getStorages() {
        return Collections.singletonList(primary);
    }

    public StorageVolume getCurrentStorage() {
        return primary;
    }

    /**
     * Null when there is no volume of the type.
     */
    public StorageVolume getStorageByType(StorageType type) {
        return type == StorageType.PRIMARY ? primary : null;
    }

}
