package com.fenmeria.easebackup.storage;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * The primary external storage.
 */
public class PrimaryStorageVolume implements StorageVolume {

    @Override
    public File getDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * The real path of the volume root, with symbolic links resolved.
     */
    public String getPath() {
        File dir = getDirectory();
        try {
            return dir.getCanonicalPath();
        } catch (IOException e) {
            return dir.getAbsolutePath();
        }
    }

    @Override
    public boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean isAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    @Override
    public StorageType getStorageType() {
        return StorageType.PRIMARY;
    }

    /**
     * There is one primary volume, so any two instances are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof PrimaryStorageVolume;
    }

    @Override
    public int hashCode() {
        return StorageType.PRIMARY.hashCode();
    }

}
