/*
 * Click handler for the dialog's app-info button: it logs an analytics event, then opens the
 * system settings page for the dialog's app.
 */
package com.fenmeria.easebackup;

import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

class AppInfoListener implements View.OnClickListener {
	final AppInfoDialog fragment;
	
	AppInfoListener(AppInfoDialog fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		EasyTracker.getTracker().sendEvent("App Action Panel", "Show App Info", null, null);
		fragment.showAppDetails(fragment.entry.getPackageName());
	}
}
