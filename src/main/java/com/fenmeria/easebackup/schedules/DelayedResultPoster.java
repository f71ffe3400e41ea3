package com.fenmeria.easebackup.schedules;

/**
 * When run from any thread, it hands off to the UI thread, where UiResultRunnable saves the
 * owner's plan.
 */
class DelayedResultPoster implements Runnable {

	
	final EditBackupPlanFragment owner;
	
	DelayedResultPoster(EditBackupPlanFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.getActivity().runOnUiThread(new UiResultRunnable(this));
	}
}
