package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenmeria.easebackup.cloud.CloudProvider;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.BackupableEntry;

/**
 * Backs one app or kind of user data up to a cloud provider: CloudBackupWorker runs the item's
 * local backup, uploads its files and merges the provider's history.
 */
public class CloudBackupAction extends WorkerAction {

	public static final Parcelable.Creator CREATOR = new CloudBackupActionCreator();

	final CloudProvider provider;

	/** Stop when Wi-Fi is off and the preference says to interrupt then. */
	boolean wifiOnly;

	final BackupableEntry backupItem;

	public CloudBackupAction(CloudProvider provider, BackupableEntry backupItem) {
		this.provider = provider;
		this.backupItem = backupItem;
	}

	CloudBackupAction(Parcel in) {
		provider = CloudProvider.valueOf(in.readString());
		wifiOnly = in.readInt() != 0;
		backupItem = in.readParcelable(CloudBackupAction.class.getClassLoader());
	}

	/**
	 * The value is what CloudBackupWorker reads as wifiOnly: true on the path that asked about
	 * Wi-Fi first, false for "sync directly".
	 */
	public void setSyncImmediately(boolean wifiOnly) {
		this.wifiOnly = wifiOnly;
	}

	@Override
	protected ActionTask createWorker(Context context) {
		return new CloudBackupWorker(this);
	}

	@Override
	public CharSequence getTitle(Context context) {
		return backupItem instanceof AppEntry ? ((AppEntry) backupItem).getAppName()
				: backupItem.getEntryType().getLabel(context);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(provider.name());
		dest.writeInt(wifiOnly ? 1 : 0);
		dest.writeParcelable(backupItem, flags);
	}
}
