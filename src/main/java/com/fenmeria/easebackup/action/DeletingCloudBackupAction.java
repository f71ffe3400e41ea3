package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenmeria.easebackup.cloud.CloudProvider;
import com.fenmeria.easebackup.data.RestoreIntent;

/**
 * Deletes one backup (the files of a restore intent) from a cloud provider: CloudBackupDeleter
 * deletes its files and removes its entry from the provider's history.
 */
public class DeletingCloudBackupAction extends WorkerAction {

	public static final Parcelable.Creator<DeletingCloudBackupAction> CREATOR = new DeletingCloudBackupActionCreator();

	final CloudProvider cloudType;

	final RestoreIntent restoreIntent;

	public DeletingCloudBackupAction(CloudProvider cloudType, RestoreIntent restoreIntent) {
		this.cloudType = cloudType;
		this.restoreIntent = restoreIntent;
	}

	DeletingCloudBackupAction(Parcel in) {
		cloudType = CloudProvider.valueOf(in.readString());
		restoreIntent = in.readParcelable(RestoreIntent.class.getClassLoader());
	}

	@Override
	protected ActionTask createWorker(Context context) {
		return new CloudBackupDeleter(this);
	}

	/**
	 * The title of the backup's restore: the app's name or the kind of data.
	 */
	@Override
	public CharSequence getTitle(Context context) {
		return restoreIntent.buildRestoreAction(context).getTitle(context);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cloudType.name());
		dest.writeParcelable(restoreIntent, flags);
	}
}
