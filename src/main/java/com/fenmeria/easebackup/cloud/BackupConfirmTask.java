/*
 * Starts a cloud backup of the apps the user selected, first checking the Wi-Fi preference. When
 * the user asked for backups to stop without Wi-Fi and Wi-Fi is down, it shows a dialog whose two
 * buttons run BackupWithoutWifiTask or OpenWifiSettingsTask, both of which reach back into this
 * task's fields. Otherwise it hands the apps to the fragment at once.
 */
package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.storage.AppPreferences;
import com.fenmeria.easebackup.util.AlertDialogBuilder;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;

class BackupConfirmTask implements Runnable {
    final NewAppBackupFragment fragment;
    /**
     * Raw list of the selected apps as NewAppBackupFragment.getCheckedApps built them;
     * BackupWithoutWifiTask reads it from here.
     */
    final ArrayList apps;
    final AppPreferences preferences;

    BackupConfirmTask(NewAppBackupFragment fragment, AppPreferences preferences, ArrayList values) {
        this.fragment = fragment;
        this.preferences = preferences;
        this.apps = values;
    }

    @Override
    public void run() {
        // The dialog appears only when both hold: the preference is on and Wi-Fi is not connected.
        // In every other case the backup starts with syncImmediately true.
        if (preferences.isInterruptWhenWifiDisconnected() && !SystemUtils.isWifiConnected
                (fragment.getActivity())) {
            new AlertDialogBuilder(fragment.getActivity()).setTitle(R.string.tips)
                    .setMessage(R.string.tip_open_wifi)
                    .setPositiveButton(R.string.sync_directly)
                    .setNegativeButton(R.string.turn_on_wifi)
                    .setPositiveAction(new BackupWithoutWifiTask(this))
                    .setNegativeAction(new OpenWifiSettingsTask(this))
                    .create()
                    .show(fragment.getFragmentManager());
        } else {
            // No dialog needed, so the backup is queued with syncImmediately true; the dialog's
            // positive path passes false instead.
            fragment.backupApps(apps, true);
        }
    }
}
