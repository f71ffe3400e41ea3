package com.fenmeria.easebackup.data;

import android.os.Parcelable;

import com.fenmeria.easebackup.action.ActionTask;

/**
 * One kind of user data that can be picked for a backup (contacts, call log, ...). It travels in
 * intents, so it is Parcelable. Get one from BackupableEntryFactory; an AppEntry is one too.
 */
public interface BackupableEntry extends Parcelable {

	DataType getEntryType();

	/**
	 * The task that backs this entry up into the "backup_path" argument; its HistoryActionResult
	 * holds the record of the files it wrote.
	 */
	ActionTask buildBackupAction();
}
