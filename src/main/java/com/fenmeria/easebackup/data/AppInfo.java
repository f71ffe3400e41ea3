package com.fenmeria.easebackup.data;

import android.content.Context;

/**
 * An app as the backup screens see it: an installed app (AppEntry) or one read back from the
 * backup history. Sizes are in bytes.
 */
public interface AppInfo {

	long getApkSize();

	long getCodeSize(Context context);

	long getExternalCodeSize(Context context);

	long getCacheSize(Context context);

	long getExternalCacheSize(Context context);

	long getDataSize(Context context);

	long getExternalDataSize(Context context);

	/**
	 * The sum of the code, data and cache sizes, internal and external.
	 */
	long getSize(Context context);

	long getInstallTime();

	InstallLocation getAppInstallLocation();

	AppType getAppType();

	int getVersionCode();

	String getVersionName();

	String getPackageName();

	String getAppName();

	/**
	 * True for a forward-locked app, whose APK is not world readable.
	 */
	boolean isPrivateApp();
}
