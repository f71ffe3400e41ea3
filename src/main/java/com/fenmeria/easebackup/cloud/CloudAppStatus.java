/*
 * Maps four app comparison states to string resources, and getText resolves the label through the
 * given Context.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;

import com.fenmeria.easebackup.R;

public enum CloudAppStatus {

	INSTALLED(R.string.installed), UNINSTALLED(R.string.uninstalled), LOCAL_NEWER(
			R.string.local_app_newer), CLOUD_NEWER(R.string.cloud_app_newer);

	private int labelResId;

	private CloudAppStatus(int labelResId) {
		this.labelResId = labelResId;
	}

	public String getText(Context context) {
		return context.getString(labelResId);
	}
}
