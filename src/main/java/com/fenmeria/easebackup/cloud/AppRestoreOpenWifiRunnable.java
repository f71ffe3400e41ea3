/*
 * Opens system Wi-Fi settings for the activity of the confirmation's fragment, as the negative
 * action of the Wi-Fi prompt.
 */
package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.util.SystemUtils;

class AppRestoreOpenWifiRunnable implements Runnable {

	final RestoreConfirmRunnable owner;
	
	AppRestoreOpenWifiRunnable(RestoreConfirmRunnable confirmRunnable) {
		this.owner = confirmRunnable;
	}
	
	@Override
	public void run() {
		SystemUtils.openWifiSettings(owner.owner.getActivity());
	}
	
}
