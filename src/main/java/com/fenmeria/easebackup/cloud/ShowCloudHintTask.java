/*
 * Run by TaskRunner as the done task of a backup request, showing the cloud backup hint text in an
 * AdsDialog through the fragment's manager.
 */
package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.AdsDialog;
import com.fenmeria.easebackup.R;

/**
 * Shows the cloud backup hint dialog through AdsDialog.
 */
class ShowCloudHintTask implements Runnable {
    final NewAppBackupFragment fragment;

    ShowCloudHintTask(NewAppBackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        AdsDialog.newInstance(1,
                fragment.getString(R.string.ads_cloud_backup))
                .show(fragment.getFragmentManager());
    }
}
