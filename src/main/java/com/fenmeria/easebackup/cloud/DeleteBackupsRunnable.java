package com.fenmeria.easebackup.cloud;

import java.util.List;

/**
 * Main task TaskRunner.run gets for delete. It queues deletion of the selected backups with
 * no Wi-Fi check.
 */
class DeleteBackupsRunnable implements Runnable {

    final CloudBackupListFragment fragment;
    final List backups;

    DeleteBackupsRunnable(CloudBackupListFragment fragment, List backups) {
        this.fragment = fragment;
        this.backups = backups;
    }

    @Override
    public void run() {

        fragment.deleteUserDataBackups(backups);
    }
}
