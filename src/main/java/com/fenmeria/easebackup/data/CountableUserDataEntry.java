package com.fenmeria.easebackup.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Browser;
import android.provider.CallLog;
import android.provider.ContactsContract;

/**
 * A user-data entry whose items on the device are counted through their content provider:
 * contacts, the call log and browser bookmarks.
 */
public class CountableUserDataEntry extends UserDataEntry implements ContentCountable {

	CountableUserDataEntry(Context context, DataType type) {
		super(context, type);
	}

	/**
	 * The number of items on the device now; 0 when the provider gives no cursor.
	 */
	@Override
	public int getContentCount() {
		Uri uri;
		String selection = null;
		switch (getEntryType()) {
		case CONTACTS:
			uri = ContactsContract.Contacts.CONTENT_URI;
			break;
		case CALL_LOG:
			uri = CallLog.Calls.CONTENT_URI;
			break;
		default:
			uri = Browser.BOOKMARKS_URI;
			selection = Browser.BookmarkColumns.BOOKMARK + "=1";
			break;
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] { BaseColumns._ID },
				selection, null, null);
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}
}
