/*
 * Click handler for the dialog's store button: it logs an analytics event, then opens the store
 * page for the dialog's app.
 */
package com.fenmeria.easebackup;

import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

class GooglePlayListener implements View.OnClickListener {

	final AppInfoDialog fragment;

	GooglePlayListener(AppInfoDialog fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		EasyTracker.getTracker().sendEvent("App Action Panel", "Goto Google Play", null, null);
		fragment.openInPlayStore(fragment.entry.getPackageName());
	}
}
