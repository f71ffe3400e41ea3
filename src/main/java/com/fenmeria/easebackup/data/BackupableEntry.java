package com.fenmeria.easebackup.data;

import android.os.Parcelable;

/**
 * One kind of user data that can be picked for a backup (contacts, call log, ...). It travels in
 * intents, so it is Parcelable. Get one from BackupableEntryFactory.
 */
public interface BackupableEntry extends Parcelable {

	DataType getEntryType();
}
