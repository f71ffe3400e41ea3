package com.fenmeria.easebackup.schedules;

import android.view.View;

import com.actionbarsherlock.internal.widget.IcsAdapterView;

/**
 * Stores the chosen schedule type on the owner and shows the cloud settings only for position 1.
 */
class ScheduleTypeListener implements IcsAdapterView.OnItemSelectedListener {

	final EditBackupPlanFragment owner;
	
	ScheduleTypeListener(EditBackupPlanFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
		// The spinner position is used as the ActionType ordinal, so the spinner's items must
		// follow the enum's order; a position past the last constant throws.
		owner.backupType = ActionType.values()[position];
		
		// The frame may be null, and then only backupType is updated.
		if(owner.cloudConfigFrame != null) {
			if(position != 1) {
				owner.cloudConfigFrame.setVisibility(View.GONE);
			} else {
				owner.cloudConfigFrame.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parent) {
		// Do nothing
	}
}
