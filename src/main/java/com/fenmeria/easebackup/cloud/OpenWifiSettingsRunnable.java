/*
 * Opens the system Wi-Fi settings from the activity of the SyncStarter's fragment; it is the
 * prompt's negative action.
 */
package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.util.SystemUtils;

class OpenWifiSettingsRunnable implements Runnable {

	final SyncStarter starter;

	OpenWifiSettingsRunnable(SyncStarter starter) {
		this.starter = starter;
	}

	@Override
	public void run() {
		SystemUtils.openWifiSettings(starter.fragment.getActivity());
	}

}
