/*
 * Starts a sync of the given entries for the user data fragment. When the preference to interrupt
 * on Wi-Fi loss is on and Wi-Fi is off, it shows a prompt. In that prompt "sync directly" runs
 * SyncNowRunnable, which passes false, and "turn on Wi-Fi" runs OpenWifiSettingsRunnable.
 * Otherwise it calls syncEntries right away with true. Both helpers read the fragment and entries
 * through this object.
 */
package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.storage.AppPreferences;
import com.fenmeria.easebackup.util.AlertDialogBuilder;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;

class SyncStarter implements Runnable {

	final NewUserDataBackupFragment fragment;

	final AppPreferences preferences;

	/**
	 * Raw list, handed to syncEntries unchanged on both paths.
	 */
	final ArrayList entries;

	SyncStarter(NewUserDataBackupFragment fragment, AppPreferences preferences,
			ArrayList entries) {
		this.fragment = fragment;
		this.preferences = preferences;
		this.entries = entries;
	}

	@Override
	public void run() {
		if (preferences.isInterruptWhenWifiDisconnected()
				&& !SystemUtils.isWifiConnected(fragment.getActivity())) {
			new AlertDialogBuilder(fragment.getActivity())
					.setTitle(R.string.tips)
					.setMessage(R.string.tip_open_wifi)
					.setPositiveButton(R.string.sync_directly)
					.setNegativeButton(R.string.turn_on_wifi)
					.setPositiveAction(new SyncNowRunnable(this))
					.setNegativeAction(new OpenWifiSettingsRunnable(this)).create()
					.show(fragment.getFragmentManager());
		} else {
			fragment.syncEntries(entries, true);
		}
	}

}
