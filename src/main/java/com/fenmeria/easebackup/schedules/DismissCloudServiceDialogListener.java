package com.fenmeria.easebackup.schedules;

import android.content.DialogInterface;

/**
 * Closes the invalid-cloud-service dialog fragment when its button is pressed, ignoring the
 * DialogInterface argument and acting on the stored fragment.
 */
class DismissCloudServiceDialogListener implements DialogInterface.OnClickListener {

	final InvalidCloudServiceDialog dialog;
	
	DismissCloudServiceDialogListener(InvalidCloudServiceDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.dismiss();
		
	}
}
