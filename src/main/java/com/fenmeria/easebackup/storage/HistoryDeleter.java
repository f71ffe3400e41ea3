package com.fenmeria.easebackup.storage;

import com.fenmeria.easebackup.history.BackupRecord2;

/**
 * Removes one record from a history. Failure surfaces as HistoryException.
 */
public interface HistoryDeleter {
    boolean deleteEntry(BackupRecord2 record, boolean deleteFile) throws HistoryException;
}
