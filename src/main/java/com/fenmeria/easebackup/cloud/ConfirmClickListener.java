/*
 * Sure-button handler for the clear-backup dialog: opens DeletingCloudBackupDialog for the
 * fragment's provider, targeting the fragment with the delete request code so it receives the
 * outcome.
 */
package com.fenmeria.easebackup.cloud;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	
	final ClearBackupDialog owner;
	
	ConfirmClickListener(ClearBackupDialog clearDialog) {
		this.owner = clearDialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		DeletingCloudBackupDialog deletingDialog = DeletingCloudBackupDialog.newInstance(owner.owner.serviceType);
		// the result comes back to ViewCloudBackupFragment.onActivityResult
		deletingDialog.setTargetFragment(owner.owner, CloudBackupListFragment.REQUEST_DELETE_CLOUD_ACTION);
		deletingDialog.show(owner.getFragmentManager());
	}
	
}
