/*
 * Main restore task handed to TaskRunner.run. When the preference to interrupt on Wi-Fi loss is on
 * and Wi-Fi is off, it shows a tip letting the user restore directly or open Wi-Fi settings.
 * Otherwise it restores at once. The two button runnables read the fragment and the backups from
 * this object.
 */
package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.storage.AppPreferences;
import com.fenmeria.easebackup.util.AlertDialogBuilder;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.List;

class RestoreWifiCheckRunnable implements Runnable {

    final CloudBackupListFragment fragment;
    final List backups;
    final AppPreferences preferences;

    RestoreWifiCheckRunnable(CloudBackupListFragment fragment, AppPreferences preferences, List backups) {
        this.fragment = fragment;
        this.preferences = preferences;
        this.backups = backups;
    }

    @Override
    public void run() {
        // With the preference off, the restore starts at once even without Wi-Fi, still passing
        // true.
        if (preferences.isInterruptWhenWifiDisconnected() && !SystemUtils.isWifiConnected(fragment.getActivity())) {
            new AlertDialogBuilder(fragment.getActivity()).setTitle(R.string.tips)
                    .setMessage(R.string.tip_open_wifi)
                    .setNegativeButton(R.string.sync_directly)
                    .setPositiveButton(R.string.turn_on_wifi)
                    .setNegativeAction(new RestoreWithoutWifiRunnable(this))
                    .setPositiveAction(new UserDataRestoreOpenWifiRunnable(this))
                    .create()
                    .show(fragment.getFragmentManager());
        } else {
            fragment.restoreUserData(backups, true);
        }
    }
}
