package com.fenmeria.easebackup.schedules;

import android.view.View;

import org.holoeverywhere.app.DatePickerDialog;

/**
 * Opens a date picker set to the owner's stored year, month and day, passing the owner as the
 * listener for the chosen date.
 */
class DatePickerOpener implements View.OnClickListener {

	final EditBackupPlanFragment owner;
	
	DatePickerOpener(EditBackupPlanFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		new DatePickerDialog(owner.getActivity(), owner,
                owner.year, owner.month,
                owner.dayOfMonth).show();
	}
}
