package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.AdsDialog;

/**
 * Delete counterpart of RestoreUserDataAdsRunnable. It shows the same ads dialog when TaskRunner
 * runs the alternative.
 */
class DeleteUserDataAdsRunnable implements Runnable {

    final CloudBackupListFragment fragment;

    DeleteUserDataAdsRunnable(CloudBackupListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        AdsDialog.newInstance(1, fragment.getString(R.string.ads_cloud_backup)).show(fragment.getFragmentManager());
    }
}
