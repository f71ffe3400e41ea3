/*
 * Decides how a cloud restore starts. When the preference to stop on Wi-Fi loss is on and Wi-Fi is
 * down, it asks the user: sync directly restores without waiting for Wi-Fi, and turn on Wi-Fi
 * opens settings without restoring. Otherwise restore starts at once.
 */
package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.storage.AppPreferences;
import com.fenmeria.easebackup.util.AlertDialogBuilder;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.List;

class RestoreConfirmRunnable implements Runnable {
	
	final CloudAppListFragment owner;
	final AppPreferences preferences;
	final List selectedRecords;
	
	RestoreConfirmRunnable(CloudAppListFragment fragment, AppPreferences preferences, List selectedRecords) {
		this.owner = fragment;
		this.preferences = preferences;
		this.selectedRecords = selectedRecords;
	}
	
	@Override
	public void run() {
		// The fields keep the fragment and selection for the dialog actions, which run after this
		// method returns.
		if (preferences.isInterruptWhenWifiDisconnected() && !SystemUtils.isWifiConnected(owner.getActivity())) {
			new AlertDialogBuilder(owner.getActivity())
			.setTitle(R.string.tips)
			.setMessage(R.string.tip_open_wifi)
			.setPositiveButton(R.string.sync_directly)
			.setNegativeButton(R.string.turn_on_wifi)
			.setPositiveAction(new RestoreNowRunnable(this))
			.setNegativeAction(new AppRestoreOpenWifiRunnable(this))
			.create()
			.show(owner.getFragmentManager());
		} else { // Wi-Fi is already on, or don't concern about whether Wi-Fi is on 
			owner.restoreBackups(selectedRecords, true);
		}
	}
	
}
