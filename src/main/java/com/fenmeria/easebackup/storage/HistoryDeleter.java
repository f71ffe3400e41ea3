package com.fenmeria.easebackup.storage;

import com.fenmeria.easebackup.history.HistoryRecord;

/**
 * Saves one record into a history, whatever the names say (BackupHistoryWriter adds it and
 * rewrites the file). Failure surfaces as HistoryException.
 */
public interface HistoryDeleter {
    boolean deleteEntry(HistoryRecord record, boolean deleteFile) throws HistoryException;
}
