package com.fenmeria.easebackup.schedules;

import android.view.View;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.fenmeria.easebackup.R;

/**
 * Enables the user-data picker button only for spinner position 2; positions 0 and 1 disable it
 * and reset its label.
 */
class UserDataSelectionListener implements IcsAdapterView.OnItemSelectedListener {

	final EditBackupPlanFragment owner;
	
	UserDataSelectionListener(EditBackupPlanFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
		switch(position) {
		case 0:
		case 1:
			owner.userDataPickerButton.setEnabled(false);
			owner.userDataPickerButton.setText(R.string.select_user_data_entry);
			break;
		case 2:
			owner.userDataPickerButton.setEnabled(true);
			// Refreshes the button text to show the current user-data selection.
			owner.updateUserDataText();
			break;
		}
	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parent) {
		// Do nothing
	}
}
