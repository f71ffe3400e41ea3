/*
 * Runs deleteBackups on the fragment with the selection captured when delete was chosen.
 */
package com.fenmeria.easebackup.cloud;

import java.util.List;

class DeleteRunnable implements Runnable {
	final CloudAppListFragment owner;
	final List records;
	DeleteRunnable(CloudAppListFragment fragment, List list) {
		this.owner = fragment;
		this.records = list;
	}
	@Override
	public void run() {
		owner.deleteBackups(records);
	}
}
