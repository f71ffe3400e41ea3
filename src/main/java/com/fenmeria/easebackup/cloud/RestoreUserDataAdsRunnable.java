package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.AdsDialog;

/**
 * Alternative task TaskRunner.run gets for restore. It shows the cloud-backup ads dialog
 * instead of restoring anything.
 */
class RestoreUserDataAdsRunnable implements Runnable {

    final CloudBackupListFragment fragment;

    RestoreUserDataAdsRunnable(CloudBackupListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        AdsDialog.newInstance(1, fragment.getString(R.string.ads_cloud_backup)).show(fragment.getFragmentManager());
    }
}
