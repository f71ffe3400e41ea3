package com.fenmeria.easebackup.storage;

import com.fenmeria.easebackup.history.BackupRecord2;

/**
 * Saves one record into a history, whatever the names say (BackupHistoryWriter adds it and
 * rewrites the file). Failure surfaces as HistoryException.
 */
public interface HistoryDeleter {
    boolean deleteEntry(BackupRecord2 record, boolean deleteFile) throws HistoryException;
}
