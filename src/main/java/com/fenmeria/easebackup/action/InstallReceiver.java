package com.fenmeria.easebackup.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the outcome InstallPackageActivity broadcasts: package_install_finished means the
 * installer reported success, package_install_cancelled anything else. Either ends the action's
 * wait.
 */
class InstallReceiver extends BroadcastReceiver {
	final AppRestoreAction action;

	InstallReceiver(AppRestoreAction action) {
		this.action = action;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (action) {
			if ("easebackup.action.package_install_finished".equals(intent.getAction())) {
				action.installSucceeded = true;
			}
			action.installFinished = true;
			action.notifyAll();
		}
	}
}
