package com.fenmeria.easebackup.cloud;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

/**
 * A Dropbox metadata entry and the API it came from.
 */
public class DropboxEntry implements CloudItem {
    private DropboxAPI.Entry entry;
    private DropboxAPI<AndroidAuthSession> api;

    public DropboxEntry(DropboxAPI.Entry entry, DropboxAPI<AndroidAuthSession> api) {
        this.entry = entry;
        this.api = api;
    }

    /**
     * Dropbox gives no content hash, so the entry's revision stands in for it.
     */
    @Override
    public String getChecksum() {
        return entry.rev;
    }

    public DropboxAPI.Entry getEntry() {
        return entry;
    }
}
