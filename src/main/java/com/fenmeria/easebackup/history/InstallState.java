package com.fenmeria.easebackup.history;

/**
 * app install states comparing with backup file
 * 
 */
public enum InstallState {
	/** app is installed */
	INSTALLED,
	/** app is not installed */
	UNINSTALLED,
	/** backup is newer than installed app */
	BACKUP_NEWER,
	/** installed app is newer than backup */
	INSTALL_NEWER,
	/** installed app is not match with backup apk */
	NOT_MATCH;
}
