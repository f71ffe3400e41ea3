package com.fenmeria.easebackup.data;

import android.content.Context;

import com.fenmeria.easebackup.R;

/**
 * The kinds of data the app backs up: apps, and each kind of user data.
 * The ordinals are stored (the schedule database keeps a user-data event's type as its ordinal),
 * so new constants go at the end only.
 */
public enum DataType {
	APP(R.string.data_type_app),
	CONTACTS(R.string.data_type_contacts),
	SMS(R.string.data_type_sms),
	MMS(R.string.data_type_mms),
	CALL_LOG(R.string.data_type_call_log),
	BOOKMARK(R.string.data_type_bookmark),
	USER_WORD(R.string.data_type_user_word),
	RINGTONE(R.string.data_type_ringtone),
	WALLPAPER(R.string.data_type_wallpaper),
	WIFI(R.string.data_type_wifi),
	LAUNCHER(R.string.data_type_launcher),
	CALENDARS(R.string.data_type_calendars),
	LIVE_WALLPAPER(R.string.data_type_live_wallpaper),
	ALARM(R.string.data_type_alarm);

	private final int labelRes;

	private DataType(int labelRes) {
		this.labelRes = labelRes;
	}

	/**
	 * The localized label. Without a context (HistoryList.toString passes null) the constant's
	 * name is returned.
	 */
	public String getLabel(Context context) {
		return context != null ? context.getString(labelRes) : name();
	}
}
