package com.fenmeria.easebackup.schedules;

import android.content.DialogInterface;

class AppPickerConfirmListener implements DialogInterface.OnClickListener {

	final AppPickerDialog picker;

	AppPickerConfirmListener(AppPickerDialog picker) {
		this.picker = picker;
	}

	/**
	 * OK hands the checked apps to the target fragment.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		picker.deliverResult();
	}
}
