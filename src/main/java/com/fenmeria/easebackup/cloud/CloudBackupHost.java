package com.fenmeria.easebackup.cloud;

/**
 * The parent of the cloud screens (CloudBackupFragment, ViewCloudBackupFragment): told which page
 * of the screen's pager shows, so the other screen opens on the same page.
 */
public interface CloudBackupHost {

	void setCurrentPage(int page);
}
