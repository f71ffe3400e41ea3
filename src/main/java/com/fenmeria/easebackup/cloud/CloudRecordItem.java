/*
 * Pairs a cloud app history with how the installed copy compares, decided once at construction
 * from the first backup's version code.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.AppHistory;

// A cloud backup entry with the state of its app on this device
class CloudRecordItem {

	private AppHistory record;
	private CloudAppStatus status;
	
	/**
	 * Expects at least one record; status is set only here, so it does not change if the app is
	 * installed or updated later.
	 */
	public CloudRecordItem(Context context, AppHistory record) {
		this.record = record;
		// detect app status
		AppInfo info = ((AppBackupRecord)record.getRecord(0)).getAppInfo();
		int versionCode = info.getVersionCode();
		String pkg = info.getPackageName();
		PackageManager manager = context.getPackageManager();
		
		try {
			PackageInfo pi = manager.getPackageInfo(pkg, 0);
			int installedVersionCode = pi.versionCode;
			// Equal version codes mean INSTALLED; for a backup of version 12, an installed 10
			// gives CLOUD_NEWER and an installed 14 gives LOCAL_NEWER.
			if (installedVersionCode == versionCode) {
				status = CloudAppStatus.INSTALLED;
			} else if (installedVersionCode < versionCode) {
				status = CloudAppStatus.CLOUD_NEWER;
			} else {
				status = CloudAppStatus.LOCAL_NEWER;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// not installed
			status = CloudAppStatus.UNINSTALLED;
		}
	}

	public AppHistory getRecord() {
		return record;
	}

	public CloudAppStatus getStatus() {
		return status;
	}
	
	@Override
	public String toString() {
		return record != null ? record.toString() : "";
	}
}
