/*
 * Wraps one HistoryList record for the backup list. At construction it builds the matching
 * BackupableEntry from the record's entry type and formats its first entry's time as the
 * description, so the adapter reads ready values while binding rows.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;

import com.fenmeria.easebackup.data.BackupableEntry;
import com.fenmeria.easebackup.data.BackupableEntryFactory;
import com.fenmeria.easebackup.data.ContentCountable;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.history.HistoryTimeFormatter;

class BackupRecordItem {

	final CloudBackupListFragment owner;

	private HistoryList record;

	private BackupableEntry entry;

	private boolean folderEntry;

	/** The description of this item */
	private String description;

	public BackupRecordItem(CloudBackupListFragment owner, Context context, HistoryList record) {
		this.owner = owner;
		this.record = record;

		entry = BackupableEntryFactory.create(context, record.getEntryType());
		// Only a ContentCountable reports a content count; getItemCount returns 0 for the rest.
		folderEntry = entry instanceof ContentCountable;
		// getRecord(0) needs a non-empty record; BackupRecordAdapter.setRecords only passes
		// records that have at least one entry.
		description = HistoryTimeFormatter.formatRecordTime(context, record.getRecord(0));
	}

	public HistoryList getRecord() {
		return record;
	}

	public boolean isCountable() {
		return folderEntry;
	}

	public int getItemCount() {
		return folderEntry ? ((ContentCountable) entry).getContentCount() : 0;
	}

	public String getDescription() {
		return description;
	}

}
