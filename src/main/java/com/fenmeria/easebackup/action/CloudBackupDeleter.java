/*
 * Deletes a backup's files from a logged-in cloud service one by one, then rewrites the remote
 * history record so it no longer lists the deleted app or entry type. The record is downloaded
 * into the cache, edited with XmlHistoryStore and uploaded back through transfer tasks. Their
 * callbacks, CloudBackupDeleterListener and RecordUploadListener, report failure or cancellation
 * by setting the shared result and cancelled fields, which updateRecordFile and execute read after
 * each transfer. The task field holds whichever transfer is running so that cancel can reach it.
 */
package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Bundle;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.cloud.CloudResult;
import com.fenmeria.easebackup.cloud.CloudService;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.storage.CloudServiceManager;
import com.fenmeria.easebackup.storage.XmlHistoryStore;
import com.fenmeria.easebackup.data.RestoreIntent;
import com.fenmeria.easebackup.history.BackupFileInfo;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.util.List;

class CloudBackupDeleter extends ActionTask {

    final DeletingCloudBackupAction action;

    /**
     * Looked up by the action's cloud type at the start of execute; every later remote call goes
     * through it.
     */
    private CloudService cloudClient;
    private CloudServiceManager serviceManager;
    /**
     * The current download or upload task, replaced by each transfer; cancel forwards to it.
     */
    private ActionTask task;

    /**
     * Stays null on success; the transfer callbacks set it to a failure or cancellation result,
     * which execute returns in place of the finished result.
     */
    ActionResult result;

    /**
     * Set only by the transfer callbacks, separate from the task's own isCancelled state;
     * updateRecordFile stops before editing the record once it is true.
     */
    boolean cancelled = false;

    CloudBackupDeleter(DeletingCloudBackupAction action) {
        this.action = action;
    }

    @Override
    protected ActionResult execute(Context context, Bundle extras) {
        // The first stage reports 0 of 100 while the service is checked; the deletion loop below
        // switches to stage 2, counted in files.
        publishProgress(new Progress(1).setProgress(0).setMax(100));
        serviceManager = CloudServiceManager
                .getInstance(context);

        cloudClient = serviceManager.getService(action.cloudType);
        // A missing or logged-out service fails the run before any file is touched.
        if (cloudClient == null || !cloudClient.isLoggedIn()) {
            return new ActionResultBuilder(context)
                    .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setTitleRes(R.string.cloud_backup_action_failed)
                    .setMessageRes(R.string.error_service_auth_failed).build();
        }

        List<BackupFileInfo> backupFiles = action.restoreIntent.getBackupFiles();
        if (SystemUtils.isCollectionEmpty(backupFiles)) {
            return new ActionResultBuilder(context)
                    .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setTitleRes(R.string.deleting_cloud_backup_action_failed)
                    .setMessageRes(R.string.cloud_backup_files_removed).build();
        }

        int fileCount = backupFiles.size();
        int notExistCount = 0;
        int deletedFileCount = 0;
        int progress = 0;
        for (BackupFileInfo backupFile : backupFiles) {
            if (isCancelled()) {
                break;
            }

            String message = context
                    .getString(R.string.deleting_clould_backup_files);
            // Published before each deletion, so with 4 files the bar shows 0, 1, 2 and 3 but
            // never the final count.
            publishProgress(new Progress(2).setMessage(message).setMax(backupFiles.size())
                    .setProgress(progress));

            CloudResult deleteResult = deleteBackupFile(context, backupFile);
            ResultCode resultCode = deleteResult.getResultCode();
            if (resultCode == ResultCode.EXCEPTION_OCCURRED) {
                int errorCode = deleteResult.getErrorCode();
                // this error code means the remote file is already gone
                if (errorCode == CloudResult.ERROR_NOT_FOUND) {
                    notExistCount++;
                } else {
                    String errorMessage = getErrorMessage(context, errorCode);
                    return new ActionResultBuilder(context)
                            .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                            .setTitleRes(
                                    R.string.deleting_cloud_backup_action_failed)
                            .setMessage(errorMessage).build();
                }
            } else if (resultCode == ResultCode.FINISHED) {
                deletedFileCount++;
            }

            progress++;
        }

        if (isCancelled()) {
            return new ActionResultBuilder(context)
                    .setResultCode(ResultCode.CANCELLED)
                    .setTitleRes(R.string.action_cancelled).build();
        }

        // The record is rewritten when at least one file was deleted or when every file was
        // already gone. For example, 3 files that all report not found give notExistCount 3, which
        // equals fileCount 3. The else branch means nothing was deleted yet not every file was
        // missing, which only happens when a delete returns a code other than FINISHED or
        // EXCEPTION_OCCURRED.
        if (deletedFileCount > 0 || notExistCount == fileCount) {
            updateRecordFile(context);
            // A failed or cancelled record download or upload leaves the deletions in place but
            // reports the callback's result instead of success.
            if (result != null) {
                return result;
            } else {
                return new ActionResultBuilder(context)
                        .setResultCode(ResultCode.FINISHED)
                        .setMessage(
                                context.getString(R.string.delete_cloud_backup_files_action_finished))
                        .build();
            }
        } else {
            return new ActionResultBuilder(context)
                    .setResultCode(ResultCode.FINISHED)
                    .setMessage(
                            context.getString(R.string.backup_files_had_been_deleted))
                    .build();
        }
    }

    private CloudResult deleteBackupFile(Context context,
            BackupFileInfo backupFile) {
        String fileId = backupFile.getFileName();
        // The root path and file name are joined directly, with no separator added.
        String remotePath = cloudClient.getRootPath() + fileId;
        return cloudClient.deleteFile(remotePath);
    }

    private void updateRecordFile(Context context) {
        File recordFile = downloadRecordFile(context);
        // The download callback may have set either field; in that case the record is left
        // untouched.
        if (cancelled || result != null) {
            return;
        }

        // When the download produced no file, a separate cache file named BackupHistory.xml is
        // edited instead.
        File tempRecordFile = recordFile == null ? new File(
                context.getCacheDir(), "BackupHistory.xml") : recordFile;
        XmlHistoryStore historyStore = new XmlHistoryStore(context,
                tempRecordFile);
        boolean changed;
        // An app restore intent removes that package's records; any other intent removes all
        // records of its entry type.
        if (action.restoreIntent instanceof RestoreIntent.AppRestoreIntent) {
            changed = historyStore.removeApp(((RestoreIntent.AppRestoreIntent) action.restoreIntent)
                    .getPackageName());
        } else {
            changed = historyStore.removeEntryType(action.restoreIntent.getEntryType());
        }

        // Only a changed record is uploaded, and the local copy is deleted afterwards whether the
        // upload returns normally or throws.
        if (changed) {
            try {
                uploadRecordFile(context, tempRecordFile);
            } finally {
                tempRecordFile.delete();
            }
        }
    }

    private File downloadRecordFile(Context context) {
        String filename = BackupManager.getInstance(context).getFileName();
        String remotePath = cloudClient.getRootPath() + filename;
        // The download goes to a fixed cache name that is reused on each run.
        File destFile = new File(context.getCacheDir(), "tempRecord"); //$NON-NLS-1$
        // a file left by an earlier run must not stand in for a history the provider lacks
        destFile.delete();
        task = cloudClient.createDownloadTask(remotePath, destFile, null);
        task.setCallback(new CloudBackupDeleterListener(this, context));
        task.start(context, null);

        // Existence is checked right after start returns; no file, such as when the record is
        // absent on the server, yields null.
        return destFile.exists() ? destFile : null;
    }

    private void uploadRecordFile(Context context, File recordFile) {
        uploadFile(context, recordFile, "BackupHistory.xml");
    }

    private void uploadFile(Context context, File recordFile, String filename) {
        String remoteDir = cloudClient.getRootPath();
        task = cloudClient.createUploadTask(recordFile, filename, remoteDir, true);
        task.setCallback(new RecordUploadListener(this, context, recordFile));
        task.start(context, null);
    }

    /**
     * Maps a cloud error code to a user message. ERROR_NOT_FOUND never arrives here because
     * execute counts it as an already deleted file, and any unlisted code gets the
     * unknown-exception text.
     */
    private String getErrorMessage(Context context, int errorCode) {
        String errorMessage;
        switch (errorCode) {
        case CloudResult.ERROR_NETWORK:
            errorMessage = context.getString(R.string.error_network_exception);
            break;

        case CloudResult.ERROR_UNLINKED:
            errorMessage = context
                    .getString(R.string.error_connect_server_failed);
            break;

        case CloudResult.ERROR_AUTH:
            errorMessage = context.getString(R.string.auth_failed);
            break;

        case CloudResult.ERROR_PARSE:
            errorMessage = context.getString(R.string.error_unknown);
            break;

        default:
            errorMessage = context.getString(R.string.unknown_exception);
            break;
        }
        return errorMessage;
    }

    @Override
    public void cancel(boolean isCancelled) {
        // Also cancels the running transfer, so a record download or upload stops as well as the
        // deletion loop.
        super.cancel(isCancelled);
        if (task != null) {
            task.cancel(isCancelled);
        }
    }
}
