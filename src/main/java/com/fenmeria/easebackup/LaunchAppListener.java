/*
 * Click handler for the launch button: it logs an analytics event, then starts the dialog's app,
 * or shows a toast if the app cannot be launched.
 */
package com.fenmeria.easebackup;

import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

class LaunchAppListener implements View.OnClickListener {
	final AppInfoDialog fragment;

	LaunchAppListener(AppInfoDialog fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		EasyTracker.getTracker().sendEvent("App Action Panel", "Launch App", null, null);
		fragment.launchApp(fragment.getActivity(), fragment.entry.getPackageName());
	}
}
