package com.fenmeria.easebackup.schedules;

/**
 * Holds a plan and loads it into the owner's fields when run, by calling loadEntries with it.
 */
class PlanApplier implements Runnable {

	final EditBackupPlanFragment owner;
	final BackupPlan plan;
	
	PlanApplier(EditBackupPlanFragment owner, BackupPlan plan) {
		this.owner = owner;
		this.plan = plan;
	}
	
	@Override
	public void run() {
		owner.loadEntries(plan);
	}
}
