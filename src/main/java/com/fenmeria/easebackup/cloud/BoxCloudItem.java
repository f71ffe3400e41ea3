/*
 * Adapts a Box SDK item to CloudItem, reporting whether it is a folder or a file, its size in
 * bytes, and its SHA-1 checksum.
 */
package com.fenmeria.easebackup.cloud;

import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.BoxItem;

public class BoxCloudItem implements CloudItem {

    private BoxItem item;

    private BoxClient client;

    public BoxCloudItem(BoxItem item, BoxClient client) {
        this.item = item;
        this.client = client;
    }

    public boolean isFolder() {
        return item instanceof BoxFolder;
    }

    /**
     * The SDK gives the size as a Double; a null size becomes 0, and any fraction is truncated by
     * longValue.
     */
    public long getSize() {
        Double size = item.getSize();
        return size != null ? size.longValue() : 0;
    }

    public boolean isFile() {
        return item instanceof BoxFile;
    }

    @Override
    public String getChecksum() {
        // Only files carry a SHA-1; folders and any other item kinds return null.
        return isFile() ? ((BoxFile)item).getSha1() : null;
    }

    public BoxItem getItem() {
        return item;
    }
}
