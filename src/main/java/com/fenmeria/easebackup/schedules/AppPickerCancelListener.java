package com.fenmeria.easebackup.schedules;

import android.content.DialogInterface;

class AppPickerCancelListener implements DialogInterface.OnClickListener {

	final AppPickerDialog picker;

	AppPickerCancelListener(AppPickerDialog picker) {
		this.picker = picker;
	}

	/**
	 * Cancel closes the picker and leaves the target's selection as it was.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		picker.dismiss();
	}
}
