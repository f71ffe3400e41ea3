package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.action.ActionResult;
import com.fenmeria.easebackup.action.ActionResultBuilder;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.action.WorkerAction;
import com.fenmeria.easebackup.data.RestoreIntent;
import com.fenmeria.easebackup.history.BackupFile;
import com.fenmeria.easebackup.history.BackupFileInfo;
import com.fenmeria.easebackup.storage.AppPreferences;
import com.fenmeria.easebackup.storage.CloudServiceManager;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.List;

/**
 * Restores one backup from a cloud provider: downloads the restore intent's files from the
 * provider's backup folder into the cache, then runs the intent's local restore on them. Both
 * steps report their progress as this task's; the downloaded files are deleted afterwards.
 */
public class CloudRestoreAction extends WorkerAction {

	public static final Parcelable.Creator<CloudRestoreAction> CREATOR = new Parcelable.Creator<CloudRestoreAction>() {
		@Override
		public CloudRestoreAction createFromParcel(Parcel in) {
			return new CloudRestoreAction(in);
		}

		@Override
		public CloudRestoreAction[] newArray(int size) {
			return new CloudRestoreAction[size];
		}
	};

	final CloudProvider provider;

	final RestoreIntent restoreIntent;

	/** Stop when Wi-Fi is off and the preference says to interrupt then. */
	private boolean wifiOnly;

	public CloudRestoreAction(CloudProvider provider, RestoreIntent restoreIntent) {
		this.provider = provider;
		this.restoreIntent = restoreIntent;
	}

	CloudRestoreAction(Parcel in) {
		provider = CloudProvider.valueOf(in.readString());
		wifiOnly = in.readInt() != 0;
		restoreIntent = in.readParcelable(RestoreIntent.class.getClassLoader());
	}

	/**
	 * True on the path that asked about Wi-Fi first, false for "sync directly".
	 */
	public void setRequireWifi(boolean wifiOnly) {
		this.wifiOnly = wifiOnly;
	}

	@Override
	protected ActionResult execute(Context context, Bundle arguments) {
		if (wifiOnly && AppPreferences.getInstance(context).isInterruptWhenWifiDisconnected()
				&& !SystemUtils.isWifiConnected(context)) {
			return new ActionResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED)
					.setTitleRes(R.string.restore_action_failed)
					.setMessageRes(R.string.msg_interrupted_for_wifi_disconnected).build();
		}
		CloudService service = CloudServiceManager.getInstance(context).getService(provider);
		if (service == null || !service.isLoggedIn()) {
			return new ActionResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED)
					.setTitleRes(R.string.restore_action_failed)
					.setMessageRes(R.string.error_service_auth_failed).build();
		}
		List<BackupFileInfo> files = restoreIntent.getBackupFiles();
		try {
			if (files != null) {
				for (BackupFileInfo file : files) {
					((BackupFile) file).setParentDir(context.getCacheDir());
					ActionResult result = runWorker(context, service.createDownloadTask(service.getRootPath()
							+ file.getFileName(), file.getFile(), null), null, context.getString(
							R.string.downloading_backup_file, file.getFileName()));
					if (result.getResultCode() != ResultCode.FINISHED) {
						return new ActionResultBuilder(context).setResultCode(result.getResultCode())
								.setTitleRes(result.getResultCode() == ResultCode.CANCELLED
										? R.string.action_cancelled : R.string.restore_action_failed)
								.setMessage(result.getMessage()).build();
					}
				}
			}
			ActionTask restore = createWorker(context);
			return runWorker(context, restore, restore.getArguments(), null);
		} finally {
			if (files != null) {
				for (BackupFileInfo file : files) {
					file.delete();
				}
			}
		}
	}

	/**
	 * The local restore that follows the downloads.
	 */
	@Override
	protected ActionTask createWorker(Context context) {
		return restoreIntent.buildRestoreAction(context);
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
		dest.writeString(provider.name());
		dest.writeInt(wifiOnly ? 1 : 0);
		dest.writeParcelable(restoreIntent, flags);
	}
}
