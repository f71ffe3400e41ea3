package com.fenmeria.easebackup.schedules;

import android.view.View;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.fenmeria.easebackup.R;

/**
 * Enables the app controls on the plan editor according to the spinner position; positions other
 * than 0, 1 and 2 change nothing.
 */
class AppSelectionListener implements IcsAdapterView.OnItemSelectedListener {

	final EditBackupPlanFragment owner;
	
	AppSelectionListener(EditBackupPlanFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
		switch(position) {
		case 0:
			// Position 0 turns off both the backup-mode spinner and the picker button, and resets
			// the button's label.
			owner.appBackupModeSpinner.setEnabled(false);
			owner.appPickerButton.setEnabled(false);
			owner.appPickerButton.setText(R.string.select_app_entry);
			break;
		case 1:
			// Position 1 allows choosing a mode but not picking apps.
			owner.appBackupModeSpinner.setEnabled(true);
			owner.appPickerButton.setEnabled(false);
			owner.appPickerButton.setText(R.string.select_app_entry);
			break;
		case 2:
			// Position 2 enables both controls and shows the current selection on the button.
			owner.appBackupModeSpinner.setEnabled(true);
			owner.appPickerButton.setEnabled(true);
			owner.updateAppPickerText();
			break;
		}
	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parent) {
		// Do nothing...
	}
}
