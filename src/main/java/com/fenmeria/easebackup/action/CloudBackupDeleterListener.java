/*
 * Callback for the record-file download started by CloudBackupDeleter. It ignores start and
 * progress, and turns a failed or cancelled download into the deleter's result, which stops the
 * record update; a finished download leaves the deleter's fields unchanged.
 */
package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Bundle;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.cloud.CloudResult;

class CloudBackupDeleterListener implements ActionCallback {

    final CloudBackupDeleter task;

    final Context context;

    CloudBackupDeleterListener(CloudBackupDeleter task, Context context) {
        this.task = task;
        this.context = context;
    }

    @Override
    public void onStart(Bundle extras) {
    }

    @Override
    public void onProgress(Progress progress) {
    }

    @Override
    public void onResult(ActionResult result) {
        ResultCode resultCode = result.getResultCode();
        if (resultCode == ResultCode.EXCEPTION_OCCURRED) {
            // Errors must arrive as a CloudResult, because this cast fails for any other
            // ActionResult.
            CloudResult cloudResult = (CloudResult) result;
            int code = cloudResult.getErrorCode();
            // a missing record file is not treated as a failure
            if (code != CloudResult.ERROR_NOT_FOUND) {
                task.result = new ActionResultBuilder(context)
                        .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                        .setTitleRes(R.string.cloud_backup_action_failed)
                        .setMessage(result.getMessage()).build();
            }
        } else if (resultCode == ResultCode.CANCELLED) {
            // Cancellation sets both result and cancelled, while an error sets only result; either
            // one makes updateRecordFile return before editing.
            task.result = new ActionResultBuilder(context)
                    .setResultCode(ResultCode.CANCELLED)
                    .setTitleRes(R.string.action_cancelled).build();
            task.cancelled = true;
        }
    }
}
