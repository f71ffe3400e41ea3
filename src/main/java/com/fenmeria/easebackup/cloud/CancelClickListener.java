/*
 * Negative-button handler for the clear-backup dialog: it only dismisses that dialog, so no delete
 * is started.
 */
package com.fenmeria.easebackup.cloud;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

	final ClearBackupDialog owner;
	
	CancelClickListener(ClearBackupDialog clearDialog) {
		this.owner = clearDialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.dismiss();
	}

}
