/*
 * Wraps a non-null Google Drive File as a CloudItem, exposing its MD5 checksum and the raw File,
 * and treats it as a folder when its MIME type is the Drive folder type.
 */
package com.fenmeria.easebackup.cloud;

import com.google.api.services.drive.model.File;

public class DriveFileEntry implements CloudItem {
    private File file;

    public DriveFileEntry(File file) {
        if (file == null) {
            throw new IllegalArgumentException();
        }
        this.file = file;
    }

    public boolean isFolder() {
        return "application/vnd.google-apps.folder".equals(file.getMimeType());
    }

    @Override
    public String getChecksum() {
        return file.getMd5Checksum();
    }

    public File getFile() {
        return file;
    }
}
