/*
 * Runs a local backup task for one item and then moves its output to a cloud provider: each file
 * the backup produced is uploaded, the provider's existing history XML is downloaded and merged
 * with the new record, the result is uploaded again, and the remote files it replaces are deleted.
 * execute reads each callback's outcome as soon as start returns, so it relies on every task
 * reporting before start returns. Callbacks report through shared fields: result holds the first
 * failure or cancellation and ends the remaining steps, and task always points at the step now
 * running so cancel can reach it.
 */
package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.cloud.CloudProvider;
import com.fenmeria.easebackup.cloud.CloudResult;
import com.fenmeria.easebackup.cloud.CloudService;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.BackupFileInfo;
import com.fenmeria.easebackup.history.BackupRecord;
import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.history.TypedHistory;
import com.fenmeria.easebackup.storage.AppPreferences;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.storage.CloudServiceManager;
import com.fenmeria.easebackup.storage.XmlHistoryStore;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class CloudBackupWorker extends BundleAction {

    /**
     * Supplies the settings this worker reads: the provider, the Wi-Fi-only flag and the item
     * whose own backup task produces the local files.
     */
    final CloudBackupAction action;

    /**
     * Set by an upload or download callback on cancellation, or by an upload callback on failure;
     * it ends the upload loop and makes saveHistory skip writing.
     */
    boolean cancelled = false;

    /**
     * Holds the first failure or cancellation reported by any step; while it is null, execute
     * treats the run as still succeeding.
     */
    ActionResult result;

    /**
     * History of the local backup, set by the backup callback; its files are uploaded, it is
     * merged into the remote history, and onFinish deletes its local files.
     */
    HistoryRecord record;

    private CloudService cloudService;

    private CloudServiceManager serviceManager;

    /**
     * The task now running, kept so cancel can pass cancellation on to it. Each upload and
     * download replaces it.
     */
    private ActionTask task;

    CloudBackupWorker(final CloudBackupAction action) {
        this.action = action;
    }

    @Override
    protected ActionResult execute(final Context context, final Bundle params) {
        // Reset because the worker can run again; a flag or failure left over from an earlier run
        // would end the next upload loop at once or stand in for the new result.
        cancelled = false;
        this.result = null;
        publishProgress(new Progress(1).setProgress(0).setMax(100));

        ActionResult result = null;

        // The run fails before any work only when all three hold: the action is Wi-Fi only, the
        // preference asks to interrupt on disconnection, and no Wi-Fi is connected.
        if (action.wifiOnly && AppPreferences.getInstance(context).isInterruptWhenWifiDisconnected()
                && !SystemUtils.isWifiConnected(context)) {
            result = new ActionResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setTitleRes(R.string.cloud_backup_action_failed)
                    .setMessageRes(R.string.msg_interrupted_for_wifi_disconnected).build();
        } else {
            serviceManager = CloudServiceManager.getInstance(context);
            cloudService = serviceManager.getService(action.provider);
            if (cloudService == null) {
                result = new ActionResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED)
                        .setTitleRes(R.string.cloud_backup_action_failed)
                        .setMessageRes(R.string.error_service_auth_failed).build();
            } else {
                // For these two providers a logged-out service gets one authorize attempt; the
                // check below then decides, so an authorization that does not leave the service
                // logged in ends in an auth failure.
                if ((action.provider == CloudProvider.GOOGLE_DRIVE || action.provider == CloudProvider.BOX)
                        && !cloudService.isLoggedIn()) {
                    cloudService.authorize(context, null);
                }

                if (!cloudService.isLoggedIn()) {
                    result = new ActionResultBuilder(context)
                            .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                            .setTitleRes(R.string.cloud_backup_action_failed)
                            .setMessageRes(R.string.error_service_auth_failed).build();
                } else {
                    // The item's own backup task writes the local files; its callback maps a null
                    // result to an unknown error, keeps a failure's message under the cloud title,
                    // and treats any code other than failure or cancel as success.
                    task = action.backupItem.buildBackupAction();
                    task.setCallback(new ActionCallback() {

                        @Override
                        public void onStart(final Bundle params) {

                        }

                        @Override
                        public void onProgress(final Progress progress) {
                            publishProgress(progress);
                        }

                        @Override
                        public void onResult(final ActionResult result) {
                            if (result == null) {
                                CloudBackupWorker.this.result = new ActionResultBuilder(context)
                                        .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                                        .setTitleRes(R.string.cloud_backup_action_failed)
                                        .setMessageRes(R.string.unknown_exception).build();
                            } else {
                                if (result.getResultCode() == ResultCode.EXCEPTION_OCCURRED) {
                                    CloudBackupWorker.this.result = new ActionResultBuilder(context)
                                            .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                                            .setTitleRes(R.string.cloud_backup_action_failed)
                                            .setMessage(result.getMessage()).build();
                                } else if (result.getResultCode() == ResultCode.CANCELLED) {
                                    CloudBackupWorker.this.result = new ActionResultBuilder(context)
                                            .setResultCode(ResultCode.CANCELLED)
                                            .setTitleRes(R.string.action_cancelled).build();
                                } else {
                                    // Success is read by casting, so the backup task must return a
                                    // HistoryActionResult; its history supplies the files to
                                    // upload.
                                    record = ((HistoryActionResult) result).getHistory();
                                }
                            }
                        }
                    });

                    task.start(context, params);

                    // A result set by the callback means the local backup failed or was cancelled,
                    // so nothing is uploaded.
                    if (this.result != null) {
                        result = this.result;
                    } else {
                        if (record == null) {
                            result = new ActionResultBuilder(context)
                                    .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                                    .setTitleRes(R.string.cloud_backup_action_failed)
                                    .setMessageRes(R.string.unknown_exception).build();
                        } else {
                            List<BackupFileInfo> fileInfos = record.getFiles();
                            // A backup that reported success but listed no files is reported as a
                            // local backup failure.
                            if (SystemUtils.isCollectionEmpty(fileInfos)) {
                                result = new ActionResultBuilder(context)
                                        .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                                        .setTitleRes(R.string.cloud_backup_action_failed)
                                        .setMessageRes(R.string.local_backup_failed).build();
                            } else {
                                // Resets the bar to 0 of 100 with an empty size in the message
                                // until the first upload reports its own progress.
                                publishProgress(new Progress(1).setProgress(0).setMax(100)
                                        .setMessage(context
                                                .getString(R.string.uploading_backup_file, "")));
                                uploadFiles(context, fileInfos);
                                if (this.result != null) {
                                    result = this.result;
                                } else {
                                    // The history is saved only after every file is uploaded;
                                    // saveHistory reports failure through this.result, which is
                                    // checked again below.
                                    saveHistory(context);
                                    result = this.result != null ? this.result
                                            : new ActionResultBuilder(context)
                                                    .setResultCode(ResultCode.FINISHED)
                                                    .setMessage(
                                                            context.getString(
                                                                    R.string.cloud_backup_action_finished,
                                                                    action.provider.getDisplayName(context))).build();
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private void uploadFiles(final Context context, final List<BackupFileInfo> fileInfos) {
        // Files go up one at a time in list order; when the loop stops early, the uploads already
        // made are not undone.
        for (BackupFileInfo fileInfo : fileInfos) {
            // isCancelled covers a cancel of this worker, while the flag covers a cancelled or
            // failed upload reported by the previous file's callback.
            if (isCancelled() || cancelled) {
                break;
            }

            // Wi-Fi is checked again before each file, so a disconnection stops the run before the
            // next file starts, not during the current one.
            if (action.wifiOnly
                    && AppPreferences.getInstance(context).isInterruptWhenWifiDisconnected()
                    && !SystemUtils.isWifiConnected(context)) {
                this.result = new ActionResultBuilder(context)
                        .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                        .setTitleRes(R.string.cloud_backup_action_failed)
                        .setMessageRes(R.string.msg_interrupted_for_wifi_disconnected).build();
                break;
            }

            File file = fileInfo.getFile();
            // Each file keeps its local name on the provider.
            uploadFile(context, file, file.getName());
        }

        // Only a cancel of this worker needs a result here; a callback failure or cancel has
        // already set one, and the null check keeps that message. For example, a cancel between
        // two files breaks the loop with result still null, so the cancel result is built here.
        if (isCancelled() && this.result == null) {
            this.result = new ActionResultBuilder(context).setResultCode(ResultCode.CANCELLED)
                    .setTitleRes(R.string.action_cancelled).build();
        }
    }

    private void uploadFile(final Context context, final File file, final String remoteFileName) {
        String backupPath = cloudService.getRootPath();

        // task is replaced before the upload starts so that cancel reaches this upload while it
        // runs.
        task = cloudService.createUploadTask(file, remoteFileName, backupPath, true);
        task.setCallback(new ActionCallback() {

            @Override
            public void onStart(final Bundle params) {

            }

            @Override
            public void onProgress(final Progress progress) {
                // The message shows the whole file's size, computed again on every progress
                // report.
                String sizeString = SystemUtils.formatFileSize(context, file.length());
                progress.setMessage(context.getString(R.string.uploading_backup_file, sizeString));
                publishProgress(progress);
            }

            @Override
            public void onResult(final ActionResult result) {
                // A successful upload changes nothing; only cancel and failure set result and the
                // flag, which stop the loop before the next file.
                ResultCode code = result.getResultCode();
                if (code == ResultCode.CANCELLED) {
                    CloudBackupWorker.this.result = new ActionResultBuilder(context)
                            .setResultCode(ResultCode.CANCELLED)
                            .setTitleRes(R.string.action_cancelled).build();
                    cancelled = true;
                } else if (code == ResultCode.EXCEPTION_OCCURRED) {
                    CloudBackupWorker.this.result = new ActionResultBuilder(context)
                            .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                            .setTitleRes(R.string.cloud_backup_action_failed)
                            .setMessage(result.getMessage()).build();
                    cancelled = true;
                }
            }
        });
        task.start(context, null);
    }

    private void saveHistory(final Context context) {
        // Downloads the provider's current history first; a download failure or cancel has set
        // result or cancelled, and nothing is then written.
        File backupRecordFile = prepareRecordFile(context);

        if (cancelled || result != null) {
            return;
        }

        // With no remote history, a new one is started in the cache directory.
        if (backupRecordFile == null) {
            backupRecordFile = new File(context.getCacheDir(), "BackupHistory.xml");
        }

        XmlHistoryStore store = new XmlHistoryStore(context, backupRecordFile);
        List<BackupFileInfo> deleteInfos = new ArrayList<BackupFileInfo>();

        // Merge with the remote record: keep old files the new record lacks, collect replaced ones for deletion.
        if (record instanceof AppBackupRecord) {
            // For an app record, the newest stored entry for the same package is merged file by
            // file with the new one.
            String packageName = ((AppBackupRecord) record).getAppInfo().getPackageName();
            AppBackupRecord oldRecord = (AppBackupRecord) store.getLatestEntry(packageName);

            int installedVersionCode = ((AppBackupRecord) record).getAppInfo().getVersionCode();

            if (oldRecord != null) {
                int oldVersionCode = oldRecord.getAppInfo().getVersionCode();
                BackupFileInfo newApk = ((AppBackupRecord) record).getApkBackup();
                BackupFileInfo oldApk = oldRecord.getApkBackup();

                // An old APK is carried into the new record when this backup made none, and is
                // queued for remote deletion when the version code or digest differs; an identical
                // APK is neither carried over nor queued.
                if (oldApk != null) {
                    if (newApk == null) {
                        record.addFile(oldApk);
                    } else {
                        if (oldVersionCode != installedVersionCode
                                || !TextUtils.equals(newApk.getDigest(), oldApk.getDigest())) {
                            deleteInfos.add(oldApk);
                        }
                    }
                }

                BackupFileInfo newData = ((AppBackupRecord) record).getDataBackup();
                BackupFileInfo oldData = oldRecord.getDataBackup();
                // A new data backup always replaces the old one, which is queued for deletion;
                // without one, the old data file is kept in the new record.
                if (oldData != null) {
                    if (newData == null) {
                        record.addFile(oldData);
                    } else {
                        deleteInfos.add(oldData);
                    }
                }
            }

            // Drops all stored entries for the package so that only the merged record remains for
            // it.
            store.removeApp(packageName);
        } else if (record instanceof TypedHistory) {
            // For typed data nothing is carried over: every file of the newest entry of that type
            // is queued for deletion and all entries of the type are dropped.
            DataType dataType = ((TypedHistory) record).getDataType();
            HistoryRecord oldRecord = store.getLatestEntryByType(dataType);
            if (oldRecord != null && oldRecord.getFiles() != null) {
                deleteInfos = oldRecord.getFiles();
            }

            store.removeEntryType(dataType);
        }

        try {
            // A false return is turned into an exception so both failure paths give the same
            // save-record error.
            if (!store.deleteEntry(record, false)) {
                throw new Exception();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = new ActionResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setTitleRes(R.string.cloud_backup_action_failed)
                    .setMessageRes(R.string.error_save_backup_record).build();
            return;
        }

        try {
            // Old remote files are removed only once the new history has been uploaded without
            // failure or cancel.
            uploadRecordFile(context, backupRecordFile);
            if (!cancelled && result == null) {
                deleteUploadedFiles(deleteInfos);
            }
        } finally {
            // The local history copy is removed whether or not the upload succeeded.
            backupRecordFile.delete();
        }
    }

    private File prepareRecordFile(final Context context) {
        String recordFileName = BackupManager.getInstance(context).getFileName();

        String backupPath = cloudService.getRootPath();
        // This is plain concatenation, so getRootPath() must end with a separator. For example,
        // "/backup/" plus "history.xml" gives "/backup/history.xml", while "/backup" would give
        // "/backuphistory.xml".
        String recordFilePath = backupPath + recordFileName;
        File tempRecordFile = new File(context.getCacheDir(), "tempRecord");
        // a file left by an earlier run must not stand in for a history the provider lacks
        tempRecordFile.delete();

        // The history is downloaded under the name BackupManager gives, and task is replaced so
        // cancel can reach the download.
        task = cloudService.createDownloadTask(recordFilePath, tempRecordFile, null);
        task.setCallback(new ActionCallback() {

            @Override
            public void onStart(final Bundle params) {

            }

            @Override
            public void onProgress(final Progress progress) {
            }

            // A cancelled download sets the flag as well; other failures set only result, which
            // saveHistory checks too.
            @Override
            public void onResult(final ActionResult result) {
                ResultCode code = result.getResultCode();
                if (code == ResultCode.EXCEPTION_OCCURRED) {
                    CloudResult cloudResult = (CloudResult) result;
                    // This error code is not treated as a failure.
                    if (cloudResult.getErrorCode() != CloudResult.ERROR_NOT_FOUND) {
                        CloudBackupWorker.this.result = new ActionResultBuilder(context)
                                .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                                .setTitleRes(R.string.cloud_backup_action_failed)
                                .setMessage(result.getMessage()).build();
                    }
                } else if (code == ResultCode.CANCELLED) {
                    CloudBackupWorker.this.result = new ActionResultBuilder(context)
                            .setResultCode(ResultCode.CANCELLED)
                            .setTitleRes(R.string.action_cancelled).build();
                    cancelled = true;
                }
            }
        });
        task.start(context, null);

        // After a not-found error the file is absent, so null tells saveHistory to start a new
        // history rather than fail.
        if (!tempRecordFile.exists()) {
            tempRecordFile = null;
        }
        return tempRecordFile;
    }

    private void uploadRecordFile(final Context context, final File recordFile) {
        uploadFile(context, recordFile, "BackupHistory.xml");
    }

    private void deleteUploadedFiles(final List<BackupFileInfo> fileInfos) {
        // A null or empty list deletes nothing; each remote path is the root path plus the file's
        // name.
        if (!SystemUtils.isCollectionEmpty(fileInfos)) {
            String backupPath = cloudService.getRootPath();
            for (BackupFileInfo info : fileInfos) {
                String fileName = info.getFileName();
                cloudService.deleteFile(backupPath + fileName);
            }
        }
    }

    @Override
    public void cancel(final boolean cancelled) {
        // Only the step now running is cancelled directly; the upload loop sees the cancel through
        // isCancelled before the next file.
        super.cancel(cancelled);
        if (task != null) {
            task.cancel(cancelled);
        }
    }

    @Override
    protected void onFinish(final ActionResult result) {
        super.onFinish(result);
        // Local backup files are deleted once the run ends, on success or failure alike, whenever
        // the local backup produced a record; the cast requires record to be a BackupRecord.
        if (record != null) {
            ((BackupRecord) record).deleteFiles();
        }
    }

}
