package com.fenmeria.easebackup.storage;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.history.BackupRecord2;
import com.fenmeria.easebackup.history.HistoryList;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Combines the backup history database with the icon cache; nearly every query is passed straight
 * to the database.
 */
public class BackupRecordStore implements BackupHistory, BackupHistoryQuery {

	private BackupHistoryManager iconCache;
	private BackupHistoryStore backupDatabase;

	public BackupRecordStore(Context context) {
		this.iconCache = new BackupHistoryManager(context);
		this.backupDatabase = new BackupHistoryStore(context);
	}

	@Override
	public Drawable getAppIcon(String app) {
		// Prefer the icon from the backup database, fall back to the icon cache
		Drawable drawable = backupDatabase.getIcon(app);
		// Only a null from the database triggers the cache lookup. If both return null, the caller
		// gets null.
		if (drawable == null) {
			drawable = iconCache.getIcon(app);
		}
		return drawable;
	}

	@Override
	public List<BackupRecord2> getHistoryForPackage(String packageName) {
		return backupDatabase.getRecords(packageName);
	}
	
	@Override
	public List<HistoryList> getHistoryEntries() {
		return backupDatabase.listPackages();
	}

	@Override
	public List<HistoryList> getRecentHistory() {
		return backupDatabase.listTypes();
	}

	@Override
	public List<BackupRecord2> getHistoryForTarget(DataType type) {
		return backupDatabase.getRecordsForType(type);
	}

	@Override
	public Set<Date> getBackupDates(DataType type) {
		return backupDatabase.getDatesForType(type);
	}

	@Override
	public Set<Date> getDatesForPackage(String packageName) {
		return backupDatabase.getDatesForPackage(packageName);
	}

	@Override
	public BackupRecord2 getLatestRecord(String packageName) {
		return backupDatabase.getLatestRecord(packageName);
	}

	@Override
	public BackupRecord2 getLatestRecordFor(DataType type) {
		return backupDatabase.getLatestTypeRecord(type);
	}

	@Override
	public Set<String> getPackageNames() {
		return backupDatabase.getBackedUpPackages();
	}

	@Override
	public Set<DataType> getTargets() {
		return backupDatabase.getBackedUpTypes();
	}

	@Override
	public boolean hasPackage(String packageName) {
		return backupDatabase.hasRecords(packageName);
	}

	@Override
	public boolean hasTarget(DataType name) {
		return backupDatabase.hasTypeRecords(name);
	}

	@Override
	public boolean isReady() {
		return backupDatabase.hasPackageBackups();
	}
	
	@Override
	public boolean isDirty() {
		return backupDatabase.hasTypeBackups();
	}

	@Override
	public boolean isEmpty() {
		return backupDatabase.isEmpty();
	}

	@Override
	public boolean saveRecord(BackupRecord2 br, boolean clear) throws HistoryException {
		return backupDatabase.saveRecord(br, clear);
	}

	@Override
	public boolean markBackupDate(String pkg, Date newdate) {
		return backupDatabase.removePackageDate(pkg, newdate);
	}

	@Override
	public void setBackupDates(String packageName, Set<Date> remaining) {
		backupDatabase.setPackageDates(packageName, remaining);
	}

	@Override
	public boolean markTargetDate(DataType type, Date date) {
		return backupDatabase.removeTypeDate(type, date);
	}

	@Override
	public void setTargetDates(DataType type, Set<Date> remaining) {
		backupDatabase.setTypeDates(type, remaining);
	}

	@Override
	public String getCacheDir() {
		return iconCache.getFileName();
	}

	@Override
	public void removeListener(BackupListener2 listener) {
		if (iconCache != null) {
			iconCache.addStorage(listener);
		}
		if (backupDatabase != null) {
			backupDatabase.addRoot(listener);
		}
	}
	@Override
	public void addListener(BackupListener2 listener) {
		if (iconCache != null) {
			iconCache.removeStorage(listener);
		}
		if (backupDatabase != null) {
			backupDatabase.removeRoot(listener);
		}
	}

	@Override
	public void registerListener(BackupListener2 listener) {
		if (iconCache != null) {
			iconCache.setCurrentStorage(listener);
		}
		if (backupDatabase != null) {
			backupDatabase.setCurrentRoot(listener);
		}
	}

}
