package com.fenmeria.easebackup.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * One call of the call log. Backups store it as a Log element:
 * &lt;Log number="..." type="1" date="epoch ms" duration="seconds"/&gt;.
 */
public class CallLogEntry {

	/** The columns the constructor from a Cursor reads. */
	public static final String[] PROJECTION = new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER,
			CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION };

	public int type;

	public String number;

	public long date;

	public long duration;

	/**
	 * Reads the current row of a cursor queried with PROJECTION.
	 */
	public CallLogEntry(Cursor cursor) {
		number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
		type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
		date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
		duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
	}

	public CallLogEntry(Element element) {
		number = element.attributeValue("number");
		type = Integer.parseInt(element.attributeValue("type"));
		date = Long.parseLong(element.attributeValue("date"));
		duration = Long.parseLong(element.attributeValue("duration"));
	}

	public Element toElement() {
		Element element = DocumentHelper.createElement("Log");
		element.addAttribute("number", number);
		element.addAttribute("type", Integer.toString(type));
		element.addAttribute("date", Long.toString(date));
		element.addAttribute("duration", Long.toString(duration));
		return element;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, duration);
		return values;
	}
}
