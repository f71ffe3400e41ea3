/*
 * Shows the same cloud-backup ads dialog as the delete path; passed to TaskRunner alongside
 * RestoreConfirmRunnable.
 */
package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.AdsDialog;
import com.fenmeria.easebackup.R;

class RestoreAdsRunnable implements Runnable {
	final CloudAppListFragment owner;
	RestoreAdsRunnable(CloudAppListFragment fragment) {
		this.owner = fragment;
	}
	@Override
	public void run() {
		AdsDialog.newInstance(1, owner.getString(R.string.ads_cloud_backup)).show(owner.getFragmentManager());
	}
}
