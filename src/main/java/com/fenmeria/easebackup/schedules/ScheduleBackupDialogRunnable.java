package com.fenmeria.easebackup.schedules;

import com.fenmeria.easebackup.AdsDialog;
import com.fenmeria.easebackup.R;

/**
 * When run, shows the ads dialog, built with the argument 2 and the schedule-backup message,
 * through the owner's fragment manager.
 */
class ScheduleBackupDialogRunnable implements Runnable {

	final EditBackupPlanFragment owner;
	
	ScheduleBackupDialogRunnable(EditBackupPlanFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		AdsDialog.newInstance(2, owner.getString(R.string.ads_schedule_backup)).show(owner.getFragmentManager());
	}
}
