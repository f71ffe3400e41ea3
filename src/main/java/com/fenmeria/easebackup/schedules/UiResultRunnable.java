package com.fenmeria.easebackup.schedules;

/**
 * Saves the plan by calling savePlan on the owner, reached through the poster.
 */
class UiResultRunnable implements Runnable {

	final DelayedResultPoster poster;
	
	UiResultRunnable(DelayedResultPoster poster) {
		this.poster = poster;
	}
	
	@Override
	public void run() {
		poster.owner.savePlan();
	}
}
