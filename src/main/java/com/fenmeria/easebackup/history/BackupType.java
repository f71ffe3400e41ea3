package com.fenmeria.easebackup.history;

/**
 * What an app backup holds.
 */
public enum BackupType {
	/** back apk and data */
	APK_AND_DATA, APK, DATA, CORRUPTED
}
