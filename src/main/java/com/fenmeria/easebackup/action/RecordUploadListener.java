/*
 * Listens to the history record upload started by CloudBackupDeleter, turning each progress report
 * into a message with the record file's size and passing failure or cancellation back to the
 * deleter.
 */
package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Bundle;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;

/**
 * Callback for the record file upload. Cancel and error both set result and cancelled, so
 * execute returns that result instead of success. A finished upload leaves both untouched.
 */
class RecordUploadListener implements ActionCallback {

    final CloudBackupDeleter task;

    final Context context;

    final File recordFile;

    RecordUploadListener(CloudBackupDeleter task, Context context,
            File recordFile) {
        this.task = task;
        this.context = context;
        this.recordFile = recordFile;
    }

    @Override
    public void onStart(Bundle extras) {
    }

    @Override
    public void onProgress(Progress progress) {
        // The size is read from the local file on every report, and the upload's own Progress
        // object is changed in place and republished through the deleter.
        String message = context
                .getString(
                        R.string.updating_cloud_record_file,
                        SystemUtils.formatFileSize(context,
                                recordFile.length()));
        progress.setMessage(message);
        task.publishProgress(progress);
    }

    @Override
    public void onResult(ActionResult result) {
        ResultCode resultCode = result.getResultCode();
        if (resultCode == ResultCode.CANCELLED) {
            task.result = new ActionResultBuilder(context)
                    .setResultCode(ResultCode.CANCELLED)
                    .setTitleRes(R.string.action_cancelled).build();
            task.cancelled = true;
        } else if (resultCode == ResultCode.EXCEPTION_OCCURRED) {
            // The failure uses the delete-backup title rather than the download listener's
            // cloud-backup title, and it keeps the upload's own message.
            task.result = new ActionResultBuilder(context)
                    .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setTitleRes(R.string.delete_cloud_backup_files_action_failed)
                    .setMessage(result.getMessage()).build();
            // Unlike the download listener, which sets cancelled only on cancellation, this
            // listener sets it on an error too.
            task.cancelled = true;
        }
    }
}
