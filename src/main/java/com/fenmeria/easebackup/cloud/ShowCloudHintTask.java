package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.AdsDialogFragment;
import com.fenmeria.easebackup.R;

/**
 * Shows the cloud backup hint dialog through AdsDialogFragment.
 */
class ShowCloudHintTask implements Runnable {
    final NewAppBackupFragment fragment;

    ShowCloudHintTask(NewAppBackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        AdsDialogFragment.newInstance(1,
                fragment.getString(R.string.ads_cloud_backup))
                .show(fragment.getFragmentManager());
    }
}
