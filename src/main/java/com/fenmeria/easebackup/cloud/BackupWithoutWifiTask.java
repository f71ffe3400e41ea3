/*
 * Positive action of the Wi-Fi dialog, which queues the chosen apps anyway with syncImmediately
 * false.
 */
package com.fenmeria.easebackup.cloud;

class BackupWithoutWifiTask implements Runnable {
    final BackupConfirmTask task;

    BackupWithoutWifiTask(BackupConfirmTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.fragment.backupApps(task.apps, false);
    }
}
