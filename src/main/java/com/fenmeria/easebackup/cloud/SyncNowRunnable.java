/*
 * Positive action of the Wi-Fi prompt: syncs the starter's entries at once with false as the
 * second syncEntries argument.
 */
package com.fenmeria.easebackup.cloud;

class SyncNowRunnable implements Runnable {

	final SyncStarter starter;

	SyncNowRunnable(SyncStarter starter) {
		this.starter = starter;
	}

	@Override
	public void run() {
		starter.fragment.syncEntries(starter.entries, false);
	}

}
