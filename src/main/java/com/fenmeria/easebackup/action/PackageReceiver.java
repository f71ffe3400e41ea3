package com.fenmeria.easebackup.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hears the system's package added or replaced broadcast. When it names the package the action
 * installs, the install has succeeded: the action's flags are set and its wait is woken.
 */
class PackageReceiver extends BroadcastReceiver {
	final AppRestoreAction action;

	PackageReceiver(AppRestoreAction action) {
		this.action = action;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData();
		if (data != null && data.getSchemeSpecificPart().equals(action.packageName)) {
			synchronized (action) {
				action.installSucceeded = true;
				action.installFinished = true;
				action.notifyAll();
			}
		}
	}
}
