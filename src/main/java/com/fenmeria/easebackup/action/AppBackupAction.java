/*
 * Reads the target folder from "backup_path", then copies the APK and packs the data folder as the
 * backup mode asks, adding each file to the record once it exists. Any failure returns
 * EXCEPTION_OCCURRED without the record. Since start() calls cleanup() for every result other than
 * FINISHED, the files recorded so far are deleted on failure or cancel.
 */
package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.fenmeria.easebackup.EaseBackupApplication;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.util.Date;

/**
 * Backs up one app by its backup mode: the APK copied as <pkg>_<time>.apk, and with root the data
 * folder packed by busybox tar relative to / as <pkg>_<time>.tar, which AppRestoreAction unpacks
 * under / again. The AppBackupRecord of the files goes back in the HistoryActionResult.
 */
public class AppBackupAction extends BundleAction {

	private final AppEntry app;

	private AppBackupRecord record;

	public AppBackupAction(AppEntry app) {
		this.app = app;
	}

	@Override
	protected ActionResult execute(Context context, Bundle arguments) {
		File backupDir = (File) arguments.getSerializable("backup_path");
		if (backupDir == null) {
			return new HistoryActionResultBuilder(context)
					.setResultCode(ResultCode.EXCEPTION_OCCURRED)
					.setTitleRes(R.string.backup_action_failed)
					.setMessageRes(R.string.external_storage_unavaliable).build();
		}
		publishProgress(new Progress(1).setMessage(context.getString(R.string.msg_backuping)));

		// The record is made before any file is written, so cleanup can find everything this run
		// produced.
		record = new AppBackupRecord(context, app, app);
		// The APK and the archive share this stem, so both files of one run pair up by name.
		String name = app.getPackageName() + "_" + DateFormat.format("yyyyMMddkkmmss", new Date());
		if (AppEntry.shouldBackupApk(app.getBackupMode())) {
			if (app.getSourceDir() == null
					|| !SystemUtils.copyFileTo(new File(app.getSourceDir()), backupDir, name + ".apk")) {
				return new HistoryActionResultBuilder(context)
						.setResultCode(ResultCode.EXCEPTION_OCCURRED)
						.setTitleRes(R.string.backup_action_failed)
						.setMessageRes(R.string.apk_file_not_found).build();
			}
			record.addBackupFile(new File(backupDir, name + ".apk"));
		}
		// A cancel after the APK step skips packing; the check below then returns CANCELLED and
		// cleanup deletes the APK.
		if (AppEntry.shouldBackupAppData(app.getBackupMode()) && !isCancelled()) {
			if (!((EaseBackupApplication) context.getApplicationContext()).hasRootAccess(true)) {
				return new HistoryActionResultBuilder(context)
						.setResultCode(ResultCode.EXCEPTION_OCCURRED)
						.setTitleRes(R.string.backup_action_failed)
						.setMessageRes(R.string.root_access_denied).build();
			}
			File archive = new File(backupDir, name + ".tar");
			// The single quotes keep a data path with spaces as one shell word for tar.
			if (app.getDataDir() == null || !SystemUtils.createTarArchive(context, "'" + app.getDataDir() + "'",
					archive.getAbsolutePath(), "-C /", 2 * 60 * 1000, true)) {
				return new HistoryActionResultBuilder(context)
						.setResultCode(ResultCode.EXCEPTION_OCCURRED)
						.setTitleRes(R.string.backup_action_failed)
						.setMessageRes(R.string.app_data_file_not_found).build();
			}
			record.addBackupFile(archive);
		}
		if (isCancelled()) {
			return new HistoryActionResultBuilder(context).setResultCode(ResultCode.CANCELLED)
					.setTitleRes(R.string.action_cancelled).build();
		}
		return new HistoryActionResultBuilder(context).setResultCode(ResultCode.FINISHED)
				.setTitleRes(R.string.backup_action_finished).setHistory(record).build();
	}

	@Override
	protected void cleanup() {
		// The record is null when execute returned before it was made, for example when no folder
		// was given, so there is nothing to delete.
		if (record != null) {
			record.deleteFiles();
		}
	}
}
