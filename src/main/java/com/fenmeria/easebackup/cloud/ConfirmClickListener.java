package com.fenmeria.easebackup.cloud;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	
	final ClearBackupDialog owner;
	
	ConfirmClickListener(ClearBackupDialog clearDialog) {
		this.owner = clearDialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		DeletingCloudBackupDialog dialog2 = DeletingCloudBackupDialog.newInstance(owner.owner.serviceType);
		// the result comes back to ViewCloudBackupFragment.onActivityResult
		dialog2.setTargetFragment(owner.owner, -43690);
		dialog2.show(owner.getFragmentManager());
	}
	
}
