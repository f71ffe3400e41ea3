/*
 * Holds the backup history of one non-app data type. It maps that type to its history file name,
 * XML record name, icon and label. The table from getHistoryFileNames repeats the switch in
 * getFileName, so a new type has to be added to both. Most record names here are the same strings
 * that HistoryXmlReader maps back to types. A type with no case in a switch takes the default
 * branch, which gives an empty file name, a null record name or a null icon.
 */
package com.fenmeria.easebackup.history;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.DataType;

import java.util.HashMap;
import java.util.Map;

/**
 * the list of all backup records for contact, mms, sms, etc.
 *
 */
public class DataTypeHistory extends HistoryList {

	private DataType dataType;

	public DataTypeHistory(DataType type) {
		// APP is rejected because app histories are kept per package by AppHistory.
		if (type == null || type == DataType.APP) {
			throw new IllegalArgumentException();
		}
		this.dataType = type;
	}

	/**
	 * A new map is built on every call, so callers can modify the map they receive.
	 */
	public static Map<DataType, String> getHistoryFileNames() {
		Map<DataType, String> map = new HashMap<DataType, String>();
		map.put(DataType.SMS, "sms.history");
		map.put(DataType.CONTACTS, "contact.history");
		map.put(DataType.MMS, "mms.history");
		map.put(DataType.CALL_LOG, "call_log.history");
		map.put(DataType.BOOKMARK, "bookmark.history");
		map.put(DataType.WALLPAPER, "wallpaper.history");
		map.put(DataType.WIFI, "wifi.history");
		map.put(DataType.LAUNCHER, "launcher.history");
		map.put(DataType.RINGTONE, "ringtone.history");
		map.put(DataType.USER_WORD, "user_word.history");
		map.put(DataType.CALENDARS, "calendar.history");
		map.put(DataType.LIVE_WALLPAPER, "live_wallpaper.history");
		map.put(DataType.ALARM, "alarm.history");
		return map;
	}

	@Override
	public String getFileName() {
		// An unlisted type yields an empty string, not null.
		String fileName = "";
		switch (dataType) {
		case SMS:
			fileName = "sms.history";
			break;
		case CONTACTS:
			fileName = "contact.history";
			break;
		case CALL_LOG:
			fileName = "call_log.history";
			break;
		case MMS:
			fileName = "mms.history";
			break;
		case BOOKMARK:
			fileName = "bookmark.history";
			break;
		case WALLPAPER:
			fileName = "wallpaper.history";
			break;
		case WIFI:
			fileName = "wifi.history";
			break;
		case LAUNCHER:
			fileName = "launcher.history";
			break;
		case RINGTONE:
			fileName = "ringtone.history";
			break;
		case USER_WORD:
			fileName = "user_word.history";
			break;
		case CALENDARS:
			fileName = "calendar.history";
			break;
		case LIVE_WALLPAPER:
			fileName = "live_wallpaper.history";
			break;
		case ALARM:
			fileName = "alarm.history";
			break;
		default:
			break;
		}
		return fileName;
	}

	@Override
	public DataType getEntryType() {
		return dataType;
	}

	@Override
	public String getRecordName() {
		// An unlisted type yields null.
		String recordName = null;
		switch (dataType) {
		case SMS:
			recordName = "SMS";
			break;
		case CONTACTS:
			recordName = "Contacts";
			break;
		case CALL_LOG:
			recordName = "Call";
			break;
		case MMS:
			recordName = "MMS";
			break;
		case BOOKMARK:
			recordName = "Bookmark";
			break;
		case CALENDARS:
			recordName = "Calendar";
			break;
		case WALLPAPER:
			recordName = "Wallpaper";
			break;
		case WIFI:
			recordName = "WiFi";
			break;
		case LAUNCHER:
			recordName = "Launcher";
			break;
		case RINGTONE:
			recordName = "Ringtone";
			break;
		case USER_WORD:
			recordName = "UserWord";
			break;
		case LIVE_WALLPAPER:
			recordName = "LiveWallpaper";
			break;
		case ALARM:
			recordName = "Alarm";
			break;
		default:
			break;
		}
		return recordName;
	}

	@Override
	public Drawable getIcon(Context context) {
		// Types without a case, such as CALENDARS, LIVE_WALLPAPER and ALARM, return a null icon.
		Resources resources = context.getResources();
		Drawable icon = null;
		switch (dataType) {
		case SMS:
			icon = resources.getDrawable(R.drawable.icon_sms);
			break;
		case CONTACTS:
			icon = resources.getDrawable(R.drawable.icon_contacts);
			break;
		case CALL_LOG:
			icon = resources.getDrawable(R.drawable.icon_call_log);
			break;
		case MMS:
			icon = resources.getDrawable(R.drawable.icon_mms);
			break;
		case BOOKMARK:
			icon = resources.getDrawable(R.drawable.icon_bookmark);
			break;
		case WALLPAPER:
			icon = resources.getDrawable(R.drawable.icon_wallpaper);
			break;
		case WIFI:
			icon = resources.getDrawable(R.drawable.icon_wifi);
			break;
		case LAUNCHER:
			icon = resources.getDrawable(R.drawable.icon_launcher);
			break;
		case RINGTONE:
			icon = resources.getDrawable(R.drawable.icon_ringtone);
			break;
		case USER_WORD:
			icon = resources.getDrawable(R.drawable.icon_user_word);
			break;
		default:
			break;
		}
		return icon;
	}

	@Override
	public String getLabel(Context context) {
		return dataType.getLabel(context);
	}
}
