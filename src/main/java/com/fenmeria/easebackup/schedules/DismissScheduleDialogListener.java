package com.fenmeria.easebackup.schedules;

import android.content.DialogInterface;

/**
 * Closes the invalid-schedule dialog fragment when its OK button is pressed, acting on the stored
 * fragment.
 */
class DismissScheduleDialogListener implements DialogInterface.OnClickListener {

	final InvalidScheduleDialog dialog;
	
	DismissScheduleDialogListener(InvalidScheduleDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.dismiss();
	}
}
