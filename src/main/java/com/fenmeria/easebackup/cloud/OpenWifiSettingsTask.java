/*
 * Negative action of the Wi-Fi dialog, which opens the system Wi-Fi settings instead of starting
 * the backup.
 */
package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.util.SystemUtils;

class OpenWifiSettingsTask implements Runnable {
    final BackupConfirmTask task;

    OpenWifiSettingsTask(BackupConfirmTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        SystemUtils.openWifiSettings(task.fragment.getActivity());
    }
}
