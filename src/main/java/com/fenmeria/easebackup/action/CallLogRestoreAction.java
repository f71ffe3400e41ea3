/*
 * Restores call logs from the backup file passed under "extra_backup_file". It fails early when
 * the file is missing or invalid and otherwise hands parsing and inserts to CallLogRestoreHandler.
 */
package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Bundle;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.history.BackupFile;

public class CallLogRestoreAction extends RestoreAction {

	@Override
	protected ActionResult execute(Context context, Bundle param) {
		BackupFile backupFile = param
				.getParcelable("extra_backup_file");

		// Backup file not found
		if (backupFile == null || !backupFile.isValid()) {
			// Prepare failed action result
			return new ActionResultBuilder(context).setResultCode(
					ResultCode.EXCEPTION_OCCURRED).setTitleRes(
					R.string.restore_action_failed).setMessageRes(
					R.string.backup_file_not_found).build();
		}
		// The handler builds the final result, including cancellation and parse failures.
		return new CallLogRestoreHandler(this, context).restoreFrom(backupFile
				.getFile());
	}

}
