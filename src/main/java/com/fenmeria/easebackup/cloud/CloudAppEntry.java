/*
 * Wraps an installed app's AppEntry and adds its cloud backup state, which is worked out once in
 * the constructor from a BackupHistory. The AppInfo and Selectable methods forward to the wrapped
 * entry, so adapters can treat it as a plain app. loadBackupState takes the first record stored
 * for the package and copies its version name, time, size, label and time summary. It then
 * compares version codes to choose a BackupState. With no history or no records the state is
 * NOT_BACKUPED, and the backup fields keep their defaults of 0 or null.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.data.AppType;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.data.InstallLocation;
import com.fenmeria.easebackup.data.Selectable;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.history.HistoryTimeFormatter;
import com.fenmeria.easebackup.storage.BackupHistory;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.List;

class CloudAppEntry implements AppInfo, Selectable {

	private AppEntry entry;

	/**
	 * Time text built by HistoryTimeFormatter from the record; null when no record was found.
	 */
	private String backupSummary;

	private long backupTime;

	private long backupSize;

	/**
	 * Record label from formatLabel(false), kept as the backup location text.
	 */
	private String backupPath;

	private String backupVersionName;

	/**
	 * Set on every path of loadBackupState, so it is never null after construction.
	 */
	private BackupState status;

	public CloudAppEntry(Context context, AppEntry entry, BackupHistory history) {
		super();
		this.entry = entry;
		loadBackupState(context, history);
	}

	private void loadBackupState(Context context, BackupHistory history) {
		if (history == null) {
			status = BackupState.NOT_BACKUPED;
		} else {
			String packageName = getPackageName();
			int versionCode = getVersionCode();

			if (!history.hasApp(packageName)) {
				status = BackupState.NOT_BACKUPED;
			}

			AppBackupRecord record = null;
			List<HistoryRecord> records = history.getEntries(packageName);
			if (!SystemUtils.isCollectionEmpty(records)) {
				// Uses element 0 of the list returned for this package; the cast requires it to be
				// an AppBackupRecord.
				record = (AppBackupRecord) records.get(0); 
			}

			if (record == null) {
				status = BackupState.NOT_BACKUPED;
			} else {
				backupVersionName = record.getAppInfo().getVersionName();
				backupTime = record.getDate().getTime();
				backupSummary = HistoryTimeFormatter.formatRecordTime(context,
						record);
				backupSize = record.getTotalSize(false);
				backupPath = record.formatLabel(false);
				int backupVersionCode = record.getAppInfo().getVersionCode();
				// Compares the installed version code with the backed-up one. For example,
				// installed 12 and backup 15 gives CLOUD_NEWER, 15 and 12 gives LOCAL_NEWER, and
				// equal codes give BACKUPED.
				if (versionCode == backupVersionCode) {
					status = BackupState.BACKUPED;
				} else if (versionCode < backupVersionCode) {
					status = BackupState.CLOUD_NEWER;
				} else {
					status = BackupState.LOCAL_NEWER;
				}
			}
		}
	}

	public AppEntry getEntry() {
		return entry;
	}

	public long getBackupTime() {
		return backupTime;
	}

	public String getBackupSummary() {
		return backupSummary;
	}

	public long getBackupSize() {
		return backupSize;
	}

	public String getBackupPath() {
		return backupPath;
	}

	public String getBackupVersionName() {
		return backupVersionName;
	}

	@Override
	public long getApkSize() {
		return entry.getApkSize();
	}

	@Override
	public long getCodeSize(Context context) {
		return entry.getCodeSize(context);
	}

	@Override
	public long getExternalCodeSize(Context context) {
		return entry.getExternalCodeSize(context);
	}

	@Override
	public long getCacheSize(Context context) {
		return entry.getCacheSize(context);
	}

	@Override
	public long getExternalCacheSize(Context context) {
		return entry.getExternalCacheSize(context);
	}

	@Override
	public long getDataSize(Context context) {
		return entry.getDataSize(context);
	}

	@Override
	public long getExternalDataSize(Context context) {
		return entry.getExternalDataSize(context);
	}

	@Override
	public long getSize(Context context) {
		return entry.getSize(context);
	}

	@Override
	public long getInstallTime() {
		return entry.getInstallTime();
	}

	@Override
	public InstallLocation getAppInstallLocation() {
		return entry.getAppInstallLocation();
	}

	@Override
	public AppType getAppType() {
		return entry.getAppType();
	}

	@Override
	public int getVersionCode() {
		return entry.getVersionCode();
	}

	@Override
	public String getVersionName() {
		return entry.getVersionName();
	}

	@Override
	public String getPackageName() {
		return entry.getPackageName();
	}

	@Override
	public String getAppName() {
		return entry.getAppName();
	}

	@Override
	public String getLabel(Context context) {
		return entry.getLabel(context);
	}

	public BackupState getStatus() {
		return status;
	}

	@Override
	public DataType getEntryType() {
		return entry.getEntryType();
	}

	@Override
	public Drawable getIcon(Context context) {
		return entry.getIcon(context);
	}

	@Override
	public boolean isPrivateApp() {
		return entry.isPrivateApp();
	}

	@Override
	public String toString() {
		return entry.toString();
	}
}
