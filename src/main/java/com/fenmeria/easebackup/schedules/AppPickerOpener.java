package com.fenmeria.easebackup.schedules;

import android.view.View;

/**
 * Opens the app picker with the owner's current app selection, using request code 1 so the owner
 * receives the picker's result.
 */
class AppPickerOpener implements View.OnClickListener {

	final EditBackupPlanFragment owner;
	
	AppPickerOpener(EditBackupPlanFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		AppPickerDialog dialog = AppPickerDialog.newInstance(owner.selectedApps);
    	dialog.setTargetFragment(owner, 1);
    	dialog.show(owner.getFragmentManager());
	}
}
