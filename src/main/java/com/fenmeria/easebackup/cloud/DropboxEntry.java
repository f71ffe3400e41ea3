package com.fenmeria.easebackup.cloud;

import com.dropbox.client2.DropboxAPI;

/**
 * A Dropbox metadata entry and the API it came from.
 */
public class DropboxEntry implements CloudItem {
    private com.dropbox.client2.g entry;
    private DropboxAPI<com.dropbox.client2.android.a> api;

    public DropboxEntry(com.dropbox.client2.g entry, DropboxAPI<com.dropbox.client2.android.a> api) {
        this.entry = entry;
        this.api = api;
    }

    /**
     * Dropbox gives no content hash, so the entry's revision stands in for it.
     */
    @Override
    public String getSha12() {
        return entry.i;
    }

    public com.dropbox.client2.g getEntry() {
        return entry;
    }
}
