package com.fenmeria.easebackup.history;

import android.content.Context;
import android.text.TextUtils;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.data.RestoreIntent;
import com.fenmeria.easebackup.data.RestoreIntent.AppRestoreIntent;

import java.util.List;

import org.dom4j.Element;

/**
 * A backup of one app: its APK (the file ending in .apk) and/or its data archive (the file ending
 * in .tar or .zip).
 */
public class AppBackupRecord extends BackupRecord {

	private AppInfo appInfo;

	private AppInfo installedInfo;

	/**
	 * appInfo is the app as it was backed up; installedInfo is the app installed now under that
	 * package, or null when it is not installed.
	 */
	public AppBackupRecord(Context context, AppInfo appInfo, AppInfo installedInfo) {
		super(context);
		this.appInfo = appInfo;
		this.installedInfo = installedInfo;
	}

	/**
	 * The backed-up app.
	 */
	public AppInfo getAppInfo() {
		return appInfo;
	}

	/**
	 * The backup compared with the installed app by version code. NOT_MATCH when the installed app
	 * is another package (the launcher record compares with the current home launcher).
	 */
	public InstallState getInstallState() {
		if (installedInfo == null) {
			return InstallState.UNINSTALLED;
		}
		if (!TextUtils.equals(installedInfo.getPackageName(), appInfo.getPackageName())) {
			return InstallState.NOT_MATCH;
		}
		int installedVersion = installedInfo.getVersionCode();
		int backupVersion = appInfo.getVersionCode();
		if (installedVersion == backupVersion) {
			return InstallState.INSTALLED;
		}
		return backupVersion > installedVersion ? InstallState.BACKUP_NEWER : InstallState.INSTALL_NEWER;
	}

	/**
	 * The APK file, or null.
	 */
	public BackupFileInfo getApkBackup() {
		return RestoreIntent.findFile(getFiles(), ".apk");
	}

	/**
	 * The data archive, or null.
	 */
	public BackupFileInfo getDataBackup() {
		return RestoreIntent.findFile(getFiles(), ".tar", ".zip");
	}

	/**
	 * What the record holds. With onlyValid, a file that is not there does not count; CORRUPTED
	 * when neither part counts.
	 */
	public BackupType getBackupType(boolean onlyValid) {
		BackupFileInfo apk = getApkBackup();
		BackupFileInfo data = getDataBackup();
		boolean hasApk = apk != null && (!onlyValid || apk.isValid());
		boolean hasData = data != null && (!onlyValid || data.isValid());
		if (hasApk && hasData) {
			return BackupType.APK_AND_DATA;
		} else if (hasApk) {
			return BackupType.APK;
		} else if (hasData) {
			return BackupType.DATA;
		}
		return BackupType.CORRUPTED;
	}

	@Override
	public RestoreIntent createRestoreIntent() {
		AppRestoreIntent rsIntent = new AppRestoreIntent(appInfo);
		rsIntent.setFiles(getFiles());
		return rsIntent;
	}

	/**
	 * The label names what the record holds (getBackupType with the same flag).
	 */
	@Override
	public String formatLabel(boolean showErrorLabel) {
		switch (getBackupType(showErrorLabel)) {
		case APK_AND_DATA:
			return getContext().getString(R.string.backup_type_apk_and_data);
		case APK:
			return getContext().getString(R.string.backup_type_apk);
		case DATA:
			return getContext().getString(R.string.backup_type_data);
		default:
			return getContext().getString(R.string.data_corruption);
		}
	}

	/**
	 * Adds the backed-up app's attributes, which new AppEntry(Element) reads back.
	 */
	@Override
	public Element toElement() {
		Element element = super.toElement();
		AppEntry.writeAttributes(appInfo, element);
		return element;
	}

}
