package com.fenmeria.easebackup.data;

import android.content.Context;

/**
 * Builds the BackupableEntry of a DataType. Contacts, call log and bookmarks get a
 * ContentCountable entry, which counts their items through the given context.
 */
public class BackupableEntryFactory {

	public static BackupableEntry create(Context context, DataType type) {
		if (type == DataType.CONTACTS || type == DataType.CALL_LOG || type == DataType.BOOKMARK) {
			return new CountableUserDataEntry(context, type);
		}
		return new UserDataEntry(context, type);
	}
}
