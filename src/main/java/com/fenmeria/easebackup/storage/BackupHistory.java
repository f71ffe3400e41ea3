package com.fenmeria.easebackup.storage;

import android.graphics.drawable.Drawable;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.history.HistoryRecord;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Backup history of apps (by package name) and of the other data types. Implemented by
 * BackupManager, BackupRecordStore, BackupHistoryStore, BackupHistoryManager and XmlHistoryStore.
 * Some names say the opposite of what the method does: deleteEntry saves a record, and the
 * addDate/setDates methods remove records.
 */
public interface BackupHistory {

    /**
     * Icon of a backed-up app, or null.
     */
    Drawable getAppIcon(String packageName);

    /**
     * Records of one app, or null.
     */
    List<HistoryRecord> getEntries(String packageName);

    /**
     * One history list per backed-up app, or null.
     */
    List<HistoryList> getApps();

    /**
     * One history list per backed-up data type other than APP, or null.
     */
    List<HistoryList> getOtherEntries();

    List<HistoryRecord> getEntriesByType(DataType type);

    Set<Date> getDatesByType(DataType type);

    Set<Date> getDatesForPackage(String packageName);

    /**
     * Newest record of one app, or null.
     */
    HistoryRecord getLatestEntry(String packageName);

    HistoryRecord getLatestEntryByType(DataType type);

    Set<String> getPackageNames();

    Set<DataType> getEntryTypes();

    boolean hasApp(String packageName);

    boolean hasEntryType(DataType type);

    boolean hasApps();

    boolean hasOtherEntries();

    boolean isEmpty();

    /**
     * Saves the record: it is added to the history of its app or type.
     */
    boolean deleteEntry(HistoryRecord record, boolean deleteFile) throws HistoryException;

    /**
     * Removes the app's record with this date and deletes its files.
     */
    boolean addDate(String packageName, Date date);

    /**
     * Removes the app's records with these dates and deletes their files.
     */
    void setDates(String packageName, Set<Date> dates);

    /**
     * Removes the type's record with this date and deletes its files.
     */
    boolean addDateForType(DataType type, Date date);

    /**
     * Removes the type's records with these dates and deletes their files.
     */
    void setDatesForType(DataType type, Set<Date> dates);

    /**
     * Name of the history file.
     */
    String getFileName();

}
