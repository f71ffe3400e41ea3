/*
 * Sync-directly action: restores the confirmation's selection with waitWifi false, so the actions
 * don't require Wi-Fi.
 */
package com.fenmeria.easebackup.cloud;

class RestoreNowRunnable implements Runnable {
	final RestoreConfirmRunnable owner;
	RestoreNowRunnable(RestoreConfirmRunnable confirmRunnable) {
		this.owner = confirmRunnable;
	}
	@Override
	public void run() {
		owner.owner.restoreBackups(owner.selectedRecords, false);
	}
}
