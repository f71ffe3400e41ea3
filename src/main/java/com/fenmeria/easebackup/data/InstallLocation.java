package com.fenmeria.easebackup.data;

/**
 * Where an app is installed: internal storage or the external (SD card) storage.
 */
public enum InstallLocation {
	INTERNAL,
	EXTERNAL;
}
