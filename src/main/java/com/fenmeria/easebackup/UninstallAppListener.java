/*
 * Click handler for the uninstall button: it logs an analytics event, asks the system to uninstall
 * the dialog's app, and closes the dialog.
 */
package com.fenmeria.easebackup;

import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

class UninstallAppListener implements View.OnClickListener {
	final AppInfoDialog fragment;

	UninstallAppListener(AppInfoDialog fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		EasyTracker.getTracker().sendEvent("App Action Panel", "Uninstall App", null, null);
		fragment.uninstallApp(fragment.entry.getPackageName());
		// Allowing state loss lets the dismissal go through even if the fragment state was already
		// saved when the uninstall screen started.
		fragment.dismissAllowingStateLoss();
	}
}
