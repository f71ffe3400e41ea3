package com.fenmeria.easebackup.schedules;

import android.view.View;

import org.holoeverywhere.app.TimePickerDialog;

/**
 * Opens a time picker in 24-hour mode, set to the owner's stored hour and minute, with the owner
 * as the listener.
 */
class TimePickerOpener implements View.OnClickListener {

	final EditBackupPlanFragment owner;
	
	TimePickerOpener(EditBackupPlanFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		new TimePickerDialog(owner.getActivity(), owner,
                owner.hourOfDay, owner.minuteOfHour, true).show();
	}
}
