/*
 * Gathers the backup target settings with chained setters and packs them into a Bundle under fixed
 * keys; WifiBackupAction reads backup_path from such a Bundle and fails when it is absent.
 */
package com.fenmeria.easebackup.action;

import android.os.Bundle;

import com.fenmeria.easebackup.storage.StorageType;

import java.io.File;

public class BackupArgsBuilder {
	private File backupPath;
	private File sdCardRootPath;
	private StorageType storageType;

	public BackupArgsBuilder setBackupPath(File backupPath) {
		this.backupPath = backupPath;
		return this;
	}
	
	public BackupArgsBuilder setSdCardRootPath(File rootPath) {
		this.sdCardRootPath = rootPath;
		return this;
	}
	
	public BackupArgsBuilder setStorageType(StorageType storageType) {
		this.storageType = storageType;
		return this;
	}
	
	public Bundle toBundle() {
		Bundle arguments = new Bundle();
        // Unset fields go in as null values, so the keys are always present.
        arguments.putSerializable("backup_path", backupPath);
        arguments.putSerializable("sd_card_root_path", sdCardRootPath);
        arguments.putSerializable("storage_type", storageType);
        return arguments;
	}
}
