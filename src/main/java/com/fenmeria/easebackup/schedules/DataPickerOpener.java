package com.fenmeria.easebackup.schedules;

import android.view.View;

/**
 * Opens the user-data picker with the owner's current selection, using request code 2, apart from
 * the app picker's 1.
 */
class DataPickerOpener implements View.OnClickListener {

	final EditBackupPlanFragment owner;
	
	DataPickerOpener(EditBackupPlanFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		UserDataPickerDialog dialog = UserDataPickerDialog.newInstance(owner.selectedUserData);
    	dialog.setTargetFragment(owner, 2);
    	dialog.show(owner.getFragmentManager());
	}
}
