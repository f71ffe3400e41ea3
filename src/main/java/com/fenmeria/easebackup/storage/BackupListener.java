/*
 * Callbacks for a backup's start, its progress as a percent with a message, and its finish.
 */
package com.fenmeria.easebackup.storage;

public interface BackupListener {

    public void onBackupStarted();

    public void onBackupProgress(int percent, String message);

    public void onBackupFinished();

}
