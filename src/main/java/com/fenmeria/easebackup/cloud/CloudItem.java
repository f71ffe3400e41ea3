/*
 * Minimal cloud entry contract; BoxCloudItem returns a null checksum for folders.
 */
package com.fenmeria.easebackup.cloud;

public interface CloudItem {

    String getChecksum();
}
