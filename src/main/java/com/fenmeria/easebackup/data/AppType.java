package com.fenmeria.easebackup.data;

/**
 * Whether an app came with the system image or was installed by the user.
 */
public enum AppType {
	USER_APP,
	SYSTEM_APP;
}
