/*
 * Runs on the worker thread that DeletingCloudBackupDialog starts. It deletes all backups through
 * the dialog's service, then sends the result code and message to the dialog's target fragment via
 * onActivityResult, with REQUEST_DELETE_CLOUD_ACTION and RESULT_OK.
 */
package com.fenmeria.easebackup.cloud;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.fenmeria.easebackup.action.ResultCode;

class DismissResultNotifier implements Runnable {

    final DeletingCloudBackupDialog dialogFragment;

    DismissResultNotifier(DeletingCloudBackupDialog dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    @Override
    public void run() {
        CloudResult result = dialogFragment.service.deleteAllBackups();
        // The result is delivered and the dialog dismissed only when the result is non-null and a
        // target fragment is set.
        if (null != result && dialogFragment.getTargetFragment() != null) {
            Fragment targetFragment = dialogFragment.getTargetFragment();
            ResultCode resultCode = result.getResultCode();
            Intent intent = new Intent();
            intent.putExtra("result_state", resultCode);
            intent.putExtra("result_message", result.getMessage());
            targetFragment.onActivityResult(CloudBackupListFragment.REQUEST_DELETE_CLOUD_ACTION, Activity.RESULT_OK, intent);
            dialogFragment.dismiss();
        }
    }
}
