package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.storage.BackupHistory;

/**
 * The activity of the cloud screens: the provider's backup history.
 */
public interface CloudBackupProvider {

	/**
	 * The history of the backups on the provider; null until it has been read.
	 */
	BackupHistory getBackupHistory();

	/**
	 * Reads the history from the provider again; the screens are built anew with it.
	 */
	void reloadBackups();
}
