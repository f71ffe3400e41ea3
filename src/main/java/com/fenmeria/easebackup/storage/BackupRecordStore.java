/*
 * Serves backup-history queries and updates by delegating to two objects created together in the
 * constructor. The history store handles every query, delete and date update. The history manager
 * supplies the backup file name and acts as a fallback source for app icons. Storage-volume
 * changes go to both delegates, so they track the same set of volumes and the same current volume.
 */
package com.fenmeria.easebackup.storage;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.history.HistoryRecord;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class BackupRecordStore implements BackupHistory, BackupHistoryQuery {

	/**
	 * Consulted for icons only when the database has none, and the only source of getFileName.
	 */
	private BackupHistoryManager iconCache;
	/**
	 * Handles every history query, delete and date update in this class.
	 */
	private BackupHistoryStore backupDatabase;

	public BackupRecordStore(Context context) {
		this.iconCache = new BackupHistoryManager(context);
		this.backupDatabase = new BackupHistoryStore(context);
	}

	@Override
	public Drawable getAppIcon(String app) {
		// Prefer the icon from the backup database, fall back to the icon cache
		Drawable drawable = backupDatabase.getAppIcon(app);
		if (drawable == null) {
			drawable = iconCache.getAppIcon(app);
		}
		return drawable;
	}

	@Override
	public List<HistoryRecord> getEntries(String packageName) {
		return backupDatabase.getEntries(packageName);
	}
	
	@Override
	public List<HistoryList> getApps() {
		return backupDatabase.getApps();
	}

	@Override
	public List<HistoryList> getOtherEntries() {
		return backupDatabase.getOtherEntries();
	}

	@Override
	public List<HistoryRecord> getEntriesByType(DataType type) {
		return backupDatabase.getEntriesByType(type);
	}

	@Override
	public Set<Date> getDatesByType(DataType type) {
		return backupDatabase.getDatesByType(type);
	}

	@Override
	public Set<Date> getDatesForPackage(String packageName) {
		return backupDatabase.getDatesForPackage(packageName);
	}

	@Override
	public HistoryRecord getLatestEntry(String packageName) {
		return backupDatabase.getLatestEntry(packageName);
	}

	@Override
	public HistoryRecord getLatestEntryByType(DataType type) {
		return backupDatabase.getLatestEntryByType(type);
	}

	@Override
	public Set<String> getPackageNames() {
		return backupDatabase.getPackageNames();
	}

	@Override
	public Set<DataType> getEntryTypes() {
		return backupDatabase.getEntryTypes();
	}

	@Override
	public boolean hasApp(String packageName) {
		return backupDatabase.hasApp(packageName);
	}

	@Override
	public boolean hasEntryType(DataType type) {
		return backupDatabase.hasEntryType(type);
	}

	@Override
	public boolean hasApps() {
		return backupDatabase.hasApps();
	}
	
	@Override
	public boolean hasOtherEntries() {
		return backupDatabase.hasOtherEntries();
	}

	@Override
	public boolean isEmpty() {
		return backupDatabase.isEmpty();
	}

	@Override
	public boolean deleteEntry(HistoryRecord record, boolean deleteFile) throws HistoryException {
		// HistoryException from the store propagates unchanged; deleteFile is passed through as
		// given.
		return backupDatabase.deleteEntry(record, deleteFile);
	}

	@Override
	public boolean addDate(String packageName, Date date) {
		return backupDatabase.addDate(packageName, date);
	}

	@Override
	public void setDates(String packageName, Set<Date> remaining) {
		// Forwards the given set unchanged to the store; this class keeps no copy of the dates.
		backupDatabase.setDates(packageName, remaining);
	}

	@Override
	public boolean addDateForType(DataType type, Date date) {
		return backupDatabase.addDateForType(type, date);
	}

	@Override
	public void setDatesForType(DataType type, Set<Date> remaining) {
		backupDatabase.setDatesForType(type, remaining);
	}

	@Override
	public String getFileName() {
		// Taken from the icon cache rather than the database.
		return iconCache.getFileName();
	}

	@Override
	public void addStorage(StorageVolume storage) {
		// Each delegate is checked for null on its own, so one missing delegate does not stop the
		// other from being updated.
		if (iconCache != null) {
			iconCache.addStorage(storage);
		}
		if (backupDatabase != null) {
			backupDatabase.addStorage(storage);
		}
	}
	@Override
	public void removeStorage(StorageVolume storage) {
		if (iconCache != null) {
			iconCache.removeStorage(storage);
		}
		if (backupDatabase != null) {
			backupDatabase.removeStorage(storage);
		}
	}

	@Override
	public void setCurrentStorage(StorageVolume storage) {
		// The icon cache is switched before the database, so for a moment the two can point at
		// different volumes.
		if (iconCache != null) {
			iconCache.setCurrentStorage(storage);
		}
		if (backupDatabase != null) {
			backupDatabase.setCurrentStorage(storage);
		}
	}

}
