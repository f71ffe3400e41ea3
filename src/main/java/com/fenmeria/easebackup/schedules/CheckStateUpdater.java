package com.fenmeria.easebackup.schedules;

/**
 * Syncs the cloud toggle with the provider's login state: it is checked only when a provider
 * exists and is logged in, and clickable only while unchecked.
 */
class CheckStateUpdater implements Runnable {

	final EditBackupPlanFragment owner;
	
	CheckStateUpdater(EditBackupPlanFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.cloudIndicatorToggle.setChecked(owner.cloudProvider != null && owner.cloudProvider.isLoggedIn());
    	owner.cloudIndicatorToggle.setClickable(!owner.cloudIndicatorToggle.isChecked());
	}
}
