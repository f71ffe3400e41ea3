/*
 * Rebuilds histories of non-app data types from XML. createList maps a list element's name to a
 * DataType and stores it in currentType. createRecord then uses that type to pick the record class
 * for each record element that follows. Until a known list has been parsed, every record comes out
 * null. The parsed date, device info and item count then overwrite the record's defaults.
 * wrapRecord puts a single typed record into a new DataTypeHistory.
 */
package com.fenmeria.easebackup.history;

import android.content.Context;

import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.DataType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class HistoryXmlReader extends HistoryParser {

	/**
	 * maps the xml element name of a history list to its data type
	 */
	private static Map<String, DataType> typeByName = null;
	static {
		typeByName = new HashMap<String, DataType>();
		typeByName.put("Contacts", DataType.CONTACTS);
		typeByName.put("SMS", DataType.SMS);
		typeByName.put("MMS", DataType.MMS);
		typeByName.put("Bookmark", DataType.BOOKMARK);
		typeByName.put("Call", DataType.CALL_LOG);
		typeByName.put("Ringtone", DataType.RINGTONE);
		typeByName.put("UserWord", DataType.USER_WORD);
		typeByName.put("WiFi", DataType.WIFI);
		typeByName.put("Launcher", DataType.LAUNCHER);
		typeByName.put("Wallpaper", DataType.WALLPAPER);
		typeByName.put("Calendar", DataType.CALENDARS);
	}

	public HistoryXmlReader(Context context) {
		super(context);
	}

	/**
	 * type of the list parsed last by createList, used to build its records.
	 */
	private DataType currentType = null;

	@Override
	protected HistoryRecord createRecord(Element rootElem) {
		if (currentType == null) {
			return null;
		}
		BackupRecord record = (BackupRecord) createRecord(currentType, rootElem);
		// A type without a record class (CALENDARS) gives no record.
		if (record == null) {
			return null;
		}
		try {
			long timeMills = Long.parseLong(rootElem
					.attributeValue("date"));
			record.setBackupDate(new Date(timeMills));
		} catch (NumberFormatException e) {
			// ignore
		}
		record.setExtraInfo(new DeviceInfo(rootElem));
		// Only records implementing CountedHistory get an item count. A missing or non-numeric
		// itemCount leaves the count unset.
		if (record instanceof CountedHistory) {
			try {
				int itemCount = Integer.parseInt(rootElem
						.attributeValue("itemCount"));
				((CountedHistory) record).setItemCount(itemCount);
			} catch (NumberFormatException e) {
				// ignore
			}
		}
		return record;
	}

	@Override
	protected HistoryList createList(Element rootElem) {
		String typeName = rootElem.getName();
		DataType type = typeByName.get(typeName);
		// An unknown element name returns null and leaves currentType as it was.
		if (type == null) {
			return null;
		}
		currentType = type;
		return new DataTypeHistory(type);
	}

	public HistoryList wrapRecord(HistoryRecord record) {
		// The record must implement TypedHistory so that its type can be read. DataTypeHistory
		// then rejects a null type or APP.
		if (!(record instanceof TypedHistory)) {
			throw new IllegalArgumentException();
		}
		DataType type = ((TypedHistory) record).getDataType();
		DataTypeHistory list = new DataTypeHistory(type);
		list.addRecord(record);
		return list;
	}

	private HistoryRecord createRecord(DataType type, Element rootElem) {
		HistoryRecord record = null;
		Context context = getContext();
		switch (type) {
		case SMS:
			record = new SmsRecord(context);
			break;
		case CONTACTS:
			record = new ContactsHistory(context);
			break;
		case CALL_LOG:
			record = new CallLogHistory(context);
			break;
		case MMS:
			record = new MmsRecord(context);
			break;
		case BOOKMARK:
			record = new BookmarkHistory(context);
			break;
		case WALLPAPER:
			record = new WallpaperRecord(context);
			break;
		case WIFI:
			record = new WifiRecord(context);
			break;
		case LAUNCHER:
			// Launcher records are the only ones that read app identity from the record element
			// itself.
			AppEntry appEntry = new AppEntry(rootElem);
			record = new LauncherHistory(context, appEntry);
			break;
		case RINGTONE:
			record = new RingtoneRecord(context);
			break;
		case USER_WORD:
			record = new UserWordRecord(context);
			break;
		// LIVE_WALLPAPER, ALARM and APP also have no case here, but typeByName never yields them,
		// so createList never sets them as currentType.
		default:
			break;
		}
		return record;
	}
}
