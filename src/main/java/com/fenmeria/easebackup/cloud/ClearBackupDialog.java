/*
 * Builds the confirmation dialog for clearing all cloud backups; the sure button hands off to
 * ConfirmClickListener, which opens the deleting dialog, and cancel just dismisses.
 */
package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.AlertDialogFragment;

class ClearBackupDialog extends AlertDialogFragment {

	final ViewCloudBackupFragment owner;
	
	ClearBackupDialog(ViewCloudBackupFragment fragment) {
		this.owner = fragment;
	}
	
	@Override
	protected void onCreateDialog(AlertDialog.Builder builder) {
		builder.setTitle(R.string.attention)
		.setMessage(R.string.alert_msg_clear_cloud_backup)
		.setPositiveButton(R.string.sure, new ConfirmClickListener(this))
		.setNegativeButton(R.string.cancel, new CancelClickListener(this));
	}
}
