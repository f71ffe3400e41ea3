package com.fenmeria.easebackup.cloud;

import java.io.File;

/**
 * A downloaded remote item and the local file it was saved to.
 */
public class DownloadResult {
    private final CloudItem item;
    private final File file;

    public DownloadResult(CloudItem item, File file) {
        this.item = item;
        this.file = file;
    }

    public CloudItem getItem() {
        return item;
    }

    public File getFile() {
        return file;
    }
}
