package com.fenmeria.easebackup.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.AppBackupAction;
import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;

import org.dom4j.Element;

/**
 * An app: an installed one (from its PackageInfo), or the backed-up one that a history Record
 * element describes. Two entries are equal when their package names are. The app name is the
 * package name until loadLabel has read the label.
 */
public class AppEntry implements AppInfo, Selectable, BackupableEntry {

	/** Backup mode bit: back up the APK. The same bit as AppRestoreAction's APK flag. */
	private static final int MODE_APK = 0x01;

	/** Backup mode bit: back up the app data. The same bit as AppRestoreAction's data flag. */
	private static final int MODE_DATA = 0x02;

	public static final Parcelable.Creator<AppEntry> CREATOR = new Parcelable.Creator<AppEntry>() {

		@Override
		public AppEntry createFromParcel(Parcel source) {
			return new AppEntry(source);
		}

		@Override
		public AppEntry[] newArray(int size) {
			return new AppEntry[size];
		}
	};

	public String packageName;

	public String appName;

	private String versionName;

	private int versionCode;

	/** Path of the APK; null for an entry read from the history. */
	private String sourceDir;

	private String dataDir;

	/** ApplicationInfo.flags; 0 for an entry read from the history. */
	private int appFlags;

	private boolean privateApp;

	private long installTime;

	private int backupMode;

	private String latestBackupRecordInfo;

	/**
	 * An empty entry; the caller fills packageName and appName.
	 */
	public AppEntry(Context context) {
	}

	public AppEntry(Context context, PackageInfo packageInfo) {
		ApplicationInfo info = packageInfo.applicationInfo;
		packageName = packageInfo.packageName;
		appName = packageName;
		versionName = packageInfo.versionName;
		versionCode = packageInfo.versionCode;
		installTime = packageInfo.firstInstallTime;
		if (info != null) {
			sourceDir = info.sourceDir;
			dataDir = info.dataDir;
			appFlags = info.flags;
			// A forward-locked app keeps its real APK apart from the public one.
			privateApp = info.publicSourceDir != null && !info.publicSourceDir.equals(info.sourceDir);
		}
	}

	/**
	 * Reads the attributes that writeAttributes puts on a history Record element. The package and
	 * app name fall back to those of the parent element (the APP element of an app's history).
	 */
	public AppEntry(Element element) {
		packageName = readAttribute(element, "package");
		appName = readAttribute(element, "appName");
		versionName = element.attributeValue("versionName");
		String code = element.attributeValue("versionCode");
		versionCode = code != null ? Integer.parseInt(code) : 0;
		privateApp = Boolean.parseBoolean(element.attributeValue("private"));
	}

	private AppEntry(Parcel source) {
		packageName = source.readString();
		appName = source.readString();
		versionName = source.readString();
		versionCode = source.readInt();
		sourceDir = source.readString();
		dataDir = source.readString();
		appFlags = source.readInt();
		privateApp = source.readInt() != 0;
		installTime = source.readLong();
		backupMode = source.readInt();
		latestBackupRecordInfo = source.readString();
	}

	private static String readAttribute(Element element, String name) {
		String value = element.attributeValue(name);
		if (value == null && element.getParent() != null) {
			value = element.getParent().attributeValue(name);
		}
		return value;
	}

	/**
	 * Writes an app's attributes on a history Record element; new AppEntry(Element) reads them
	 * back. A null value is left out.
	 */
	public static void writeAttributes(AppInfo info, Element element) {
		element.addAttribute("package", info.getPackageName());
		element.addAttribute("appName", info.getAppName());
		element.addAttribute("versionName", info.getVersionName());
		element.addAttribute("versionCode", Integer.toString(info.getVersionCode()));
		element.addAttribute("private", Boolean.toString(info.isPrivateApp()));
	}

	public static int buildBackupMode(boolean apk, boolean data) {
		int mode = 0;
		if (apk) {
			mode |= MODE_APK;
		}
		if (data) {
			mode |= MODE_DATA;
		}
		return mode;
	}

	public static boolean shouldBackupApk(int backupMode) {
		return (backupMode & MODE_APK) != 0;
	}

	public static boolean shouldBackupAppData(int backupMode) {
		return (backupMode & MODE_DATA) != 0;
	}

	/**
	 * The backup mode bits (see buildBackupMode) to use when this app is backed up.
	 */
	public void setBackupMode(int backupMode) {
		this.backupMode = backupMode;
	}

	public int getBackupMode() {
		return backupMode;
	}

	/**
	 * Reads the app's label from the package manager; an app that is not installed keeps its name.
	 */
	public void loadLabel(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			appName = pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
	}

	/**
	 * The newest backup of this app in the local history, or null.
	 */
	public HistoryRecord getLatestBackupRecord(Context context) {
		return BackupManager.getInstance(context).getLatestEntry(packageName);
	}

	/**
	 * The "last backup" text the app list shows for this app.
	 */
	public String getLatestBackupRecordInfo() {
		return latestBackupRecordInfo;
	}

	public void setLatestBackupRecordInfo(String info) {
		this.latestBackupRecordInfo = info;
	}

	public String getDataDir() {
		return dataDir;
	}

	public String getSourceDir() {
		return sourceDir;
	}

	/**
	 * The task that backs up this app by its backup mode, titled with its name.
	 */
	@Override
	public ActionTask buildBackupAction() {
		AppBackupAction action = new AppBackupAction(this);
		action.setTitle(appName);
		return action;
	}

	@Override
	public long getApkSize() {
		return sourceDir != null ? new File(sourceDir).length() : 0;
	}

	@Override
	public long getCodeSize(Context context) {
		return getAppInstallLocation() == InstallLocation.INTERNAL ? getApkSize() : 0;
	}

	@Override
	public long getExternalCodeSize(Context context) {
		return getAppInstallLocation() == InstallLocation.EXTERNAL ? getApkSize() : 0;
	}

	@Override
	public long getCacheSize(Context context) {
		return dataDir != null ? SystemUtils.getFileSize(new File(dataDir, "cache")) : 0;
	}

	@Override
	public long getExternalCacheSize(Context context) {
		return SystemUtils.getFileSize(new File(getExternalDir(), "cache"));
	}

	/**
	 * The size of the data folder without its cache.
	 */
	@Override
	public long getDataSize(Context context) {
		return dataDir != null ? SystemUtils.getFileSize(new File(dataDir)) - getCacheSize(context) : 0;
	}

	@Override
	public long getExternalDataSize(Context context) {
		return SystemUtils.getFileSize(getExternalDir()) - getExternalCacheSize(context);
	}

	/**
	 * The app's folder on the external storage: Android/data/<package>.
	 */
	private File getExternalDir() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName);
	}

	@Override
	public long getSize(Context context) {
		return getCodeSize(context) + getExternalCodeSize(context) + getDataSize(context)
				+ getExternalDataSize(context) + getCacheSize(context) + getExternalCacheSize(context);
	}

	@Override
	public long getInstallTime() {
		return installTime;
	}

	@Override
	public InstallLocation getAppInstallLocation() {
		return (appFlags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0 ? InstallLocation.EXTERNAL
				: InstallLocation.INTERNAL;
	}

	@Override
	public AppType getAppType() {
		return (appFlags & ApplicationInfo.FLAG_SYSTEM) != 0 ? AppType.SYSTEM_APP : AppType.USER_APP;
	}

	@Override
	public int getVersionCode() {
		return versionCode;
	}

	@Override
	public String getVersionName() {
		return versionName;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public String getAppName() {
		return appName;
	}

	@Override
	public boolean isPrivateApp() {
		return privateApp;
	}

	@Override
	public DataType getEntryType() {
		return DataType.APP;
	}

	/**
	 * The installed app's icon, or the system's default icon when it is not installed.
	 */
	@Override
	public Drawable getIcon(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			return pm.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return pm.getDefaultActivityIcon();
		}
	}

	@Override
	public String getLabel(Context context) {
		return getAppName();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packageName);
		dest.writeString(appName);
		dest.writeString(versionName);
		dest.writeInt(versionCode);
		dest.writeString(sourceDir);
		dest.writeString(dataDir);
		dest.writeInt(appFlags);
		dest.writeInt(privateApp ? 1 : 0);
		dest.writeLong(installTime);
		dest.writeInt(backupMode);
		dest.writeString(latestBackupRecordInfo);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AppEntry && TextUtils.equals(((AppEntry) o).packageName, packageName);
	}

	@Override
	public int hashCode() {
		return packageName != null ? packageName.hashCode() : 0;
	}

	/**
	 * The app name; list filters match on it.
	 */
	@Override
	public String toString() {
		return appName;
	}
}
