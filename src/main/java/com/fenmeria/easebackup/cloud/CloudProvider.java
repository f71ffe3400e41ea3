package com.fenmeria.easebackup.cloud;

import android.content.Context;

import com.fenmeria.easebackup.R;

/**
 * The cloud services the app backs up to. The id is the ordinal, which settings and the plans database store.
 */
public enum CloudProvider {
	DROPBOX(R.string.cloud_dropbox), GOOGLE_DRIVE(R.string.cloud_google_drive), BOX(R.string.cloud_box);

	private final int nameRes;

	CloudProvider(int nameRes) {
		this.nameRes = nameRes;
	}

	public int getId() {
		return ordinal();
	}

	public static CloudProvider fromId(int id) {
		return values()[id];
	}

	public String getDisplayName(Context context) {
		return context.getString(nameRes);
	}
}
