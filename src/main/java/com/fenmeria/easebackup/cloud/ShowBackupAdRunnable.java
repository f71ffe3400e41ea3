/*
 * Shows an AdsDialog with the cloud backup ad text and 1 as its first argument, using the
 * fragment's FragmentManager. The fragment must be attached, because getString needs it.
 */
package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.AdsDialog;
import com.fenmeria.easebackup.R;

class ShowBackupAdRunnable implements Runnable {

	final NewUserDataBackupFragment fragment;

	ShowBackupAdRunnable(NewUserDataBackupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		String message = fragment.getString(R.string.ads_cloud_backup);

		AdsDialog dialog = AdsDialog.newInstance(1, message);
		dialog.show(fragment.getFragmentManager());
	}

}
