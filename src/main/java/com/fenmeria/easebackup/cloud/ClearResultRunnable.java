/*
 * Reports the outcome of clearing all cloud backups, run on the UI thread from
 * ViewCloudBackupFragment.onActivityResult; it shows a toast and, on success, asks the host to
 * reload backups.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Intent;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.action.ResultCode;

import org.holoeverywhere.widget.Toast;

class ClearResultRunnable implements Runnable {
	final ViewCloudBackupFragment owner;
	final Intent resultIntent;
	
	ClearResultRunnable(ViewCloudBackupFragment fragment, Intent intent) {
		this.owner = fragment;
		this.resultIntent = intent;
	}
	
	@Override
	public void run() {
		ResultCode resultCode = (ResultCode) resultIntent.getSerializableExtra("result_state");
		String msg ;
		// Any value other than FINISHED, including a missing extra read as null, counts as
		// failure.
		if (resultCode == ResultCode.FINISHED) {
			msg = owner.getString(R.string.clear_cloud_backup_files_finished);
		} else {
			msg = owner.getString(R.string.clear_cloud_backup_files_failed);
		}
		Toast.makeText(owner.getActivity(), msg, Toast.LENGTH_SHORT).show();
		if (resultCode == ResultCode.FINISHED) {
			owner.host.reloadBackups();
		}
	}

}
