/*
 * Backs up the home launcher with root access. The launcher is stopped, its data directory is
 * archived into the backup directory as a zip or, failing that, a tar, and the system
 * appwidgets.xml is copied beside it. Both files go into a LauncherHistory that the finished
 * result carries. checkLauncher and backupWidgets report failure only by setting the shared result
 * field, so execute checks that field after each step and returns it at once; cleanup deletes the
 * files the history has gathered.
 */
package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.fenmeria.easebackup.EaseBackupApplication;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.storage.PrimaryStorageVolume;
import com.fenmeria.easebackup.storage.StorageManager;
import com.fenmeria.easebackup.storage.StorageType;
import com.fenmeria.easebackup.storage.StorageVolume;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.history.BackupFile;
import com.fenmeria.easebackup.history.LauncherHistory;
import com.fenmeria.easebackup.util.FileUtils;
import com.fenmeria.easebackup.util.SystemUtils;
import com.rootutil.shell.RootShell;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class WidgetBackupAction extends BundleAction {

    /**
     * From Jelly Bean on, the file lives under user 0's directory; older releases keep a single
     * system-wide file.
     */
    public static final String APP_WIDGETS_PATH = SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN ? "/data/system/users/0/appwidgets.xml" : "/data/system/appwidgets.xml"; //$NON-NLS-1$

    /**
     * Launchers listed here are refused with their own message before anything is copied.
     */
    private static final Set<String> UNSUPPORTED_LAUNCHERS = new HashSet<String>(
            Arrays.asList("com.htc.launcher")); //$NON-NLS-1$

    /**
     * Stays null until a step fails or execute finishes, and is checked after each step.
     */
    private ActionResult result;

    /**
     * Created only after the launcher is stopped, so cleanup has nothing to delete for earlier
     * failures.
     */
    private LauncherHistory history;

    private File backupDir;

    private String launcherPackage;

    @Override
    protected ActionResult execute(Context context, Bundle extras) {
        // The destination comes from the backup_path extra; without it, nothing is attempted.
        backupDir = (File) extras.getSerializable("backup_path");
        if (backupDir == null) {
            return new HistoryActionResultBuilder(context)
                    .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setTitleRes(R.string.backup_action_failed)
                    .setMessageRes(R.string.external_storage_unavaliable)
                    .build();
        }

        EaseBackupApplication app = (EaseBackupApplication) context
                .getApplicationContext();
        // Root is needed for killing the process, copying the data directory and reading the
        // widget file.
        if (!app.hasRootAccess(true)) {
            return new HistoryActionResultBuilder(context)
                    .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setTitleRes(R.string.falied_to_backup_launcher)
                    .setMessageRes(R.string.root_access_denied).build();
        }

        checkLauncher(context);
        if (result != null) {
            return result;
        }

        backupWidgets(context);
        if (result != null) {
            return result;
        }

        return result = new HistoryActionResultBuilder(context)
                .setResultCode(ResultCode.FINISHED)
                .setTitleRes(R.string.backup_action_finished)
                .setHistory(history).build();
    }

    /**
     * Finds, stops and archives the launcher; on any failure it sets result and returns, leaving
     * the stop to execute's check.
     */
    private void checkLauncher(Context context) {
        AppInfo appInfo = SystemUtils.findHomeLauncherApp(context);
        if (appInfo == null) {
            result = new HistoryActionResultBuilder(context)
                    .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setTitleRes(R.string.falied_to_backup_launcher)
                    .setMessageRes(R.string.os_unsupported).build();
            return;
        }

        launcherPackage = appInfo.getPackageName();
        if (UNSUPPORTED_LAUNCHERS.contains(launcherPackage)) {
            result = new HistoryActionResultBuilder(context)
                    .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setTitleRes(R.string.falied_to_backup_launcher)
                    .setMessageRes(R.string.htc_os_unsupported).build();
            return;
        }

        // The archive runs only when the launcher is not running or was killed; a running launcher
        // that cannot be killed fails the backup.
        if (RootShell.isProcessRunning(launcherPackage)
                && !RootShell.killProcess(launcherPackage)) {
            result = new HistoryActionResultBuilder(context)
                    .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setTitleRes(R.string.falied_to_backup_launcher)
                    .setMessageRes(R.string.failed_to_kill_process).build();
            return;
        }

        history = new LauncherHistory(context, appInfo);
        // The launcher's AppInfo must be an AppEntry here, because its data directory is read
        // through that type.
        AppEntry appEntry = (AppEntry) appInfo;
        File backupFile = archiveLauncherData(context, backupDir,
                appEntry.getDataDir());
        // retry on the primary storage's real path when the given path fails
        if ((backupFile == null || !backupFile.exists())
                && SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String path = backupDir.getAbsolutePath();
            StorageManager storageManager = StorageManager.getInstance(context);
            StorageVolume primaryStorage = storageManager
                    .getStorageByType(StorageType.PRIMARY);
            // The retry happens only when a primary volume exists and its directory differs from
            // the given backup directory, so the same place is not tried twice; the cast assumes
            // the primary volume is a PrimaryStorageVolume.
            if (primaryStorage != null
                    && !TextUtils.equals(path, primaryStorage.getDirectory()
                            .getAbsolutePath())) {
                backupFile = archiveLauncherData(
                        context,
                        new File(((PrimaryStorageVolume) primaryStorage).getPath()),
                        appEntry.getDataDir());
            }
        }

        // One of the attempts must leave an existing archive; otherwise the backup fails without a
        // message.
        if (backupFile == null || !backupFile.exists()) {
            result = new HistoryActionResultBuilder(context)
                    .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setTitleRes(R.string.falied_to_backup_launcher).build();
            return;
        }
        history.addBackupFile(backupFile);
    }

    /**
     * Copies the system widget file into the backup directory under a timestamped name and adds it
     * to the history along with its source name and directory.
     */
    private void backupWidgets(Context context) {
        File widgetPrefFile = new File(backupDir, createWidgetFileName());
        // Access to the system file is granted first; without it no copy is tried and copied stays
        // false.
        boolean accessGranted = RootShell.grantAccess(APP_WIDGETS_PATH, true);
        boolean copied = false;
        if (accessGranted) {
            copied = SystemUtils.copyWithBusybox(context, APP_WIDGETS_PATH,
                    widgetPrefFile.getAbsolutePath(), true);
        }

        // A failed copy sets result, but the existence check below still runs and adds any
        // existing file to the history.
        if (!copied) {
            result = new HistoryActionResultBuilder(context)
                    .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setTitleRes(R.string.falied_to_backup_launcher)
                    .setMessageRes(R.string.failed_to_backup_launcher_widget_pref)
                    .build();
        }

        if (widgetPrefFile.exists()) {
            BackupFile backupFile = new BackupFile(widgetPrefFile);
            File originalFile = new File(APP_WIDGETS_PATH);
            // The copy is stored with the original name and parent directory of appwidgets.xml.
            backupFile.setOriginalName(originalFile.getName());
            backupFile.setOriginalDir(originalFile.getParent());
            history.addFile(backupFile);
        } else {
            result = new HistoryActionResultBuilder(context)
                    .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setTitleRes(R.string.falied_to_backup_launcher)
                    .setMessageRes(R.string.failed_to_backup_launcher_widget_pref)
                    .build();
        }
    }

    /**
     * Returns the archive file, or null when there is no cache directory or when both zip and tar
     * fail.
     */
    private File archiveLauncherData(Context context, File destDir, String srcDir) {
        BackupManager backupManager = BackupManager
                .getInstance(context);
        File backupCacheDir = backupManager.getDefaultCacheDir();
        if (backupCacheDir == null) {
            return null;
        }

        boolean zipped = false;
        // The base name is the package name, an underscore and the current time as yyyyMMddkkmmss;
        // the zip and the tar share it.
        String filename = buildTimestampSuffix(launcherPackage);
        File backupFile = null;
        // first try to copy the data dir and zip it, fall back to tar
        if (SystemUtils.copyWithBusybox(context, srcDir,
                backupCacheDir.getAbsolutePath(), true)) {
            // The copy must place the directory under the cache directory by its own name, and
            // that copy is what gets zipped.
            File dataDir = new File(backupCacheDir, new File(srcDir).getName());
            backupFile = new File(destDir, filename + ".zip"); //$NON-NLS-1$
            try {
                zipped = FileUtils.zipDirectory(dataDir, backupFile);
            } finally {
                // The cache copy is always removed, and a partial zip is deleted when zipping
                // failed, so only a complete archive stays in destDir.
                SystemUtils.deleteRecursively(dataDir);
                if (!zipped && backupFile.exists()) {
                    backupFile.delete();
                }
            }

            if (zipped) {
                return backupFile;
            }
        }

        if (!zipped) {
            // tar runs from the root directory, skips entries matching lib*, and is given a limit
            // of 2 * 60 * 1000.
            String path = new File(destDir, filename + ".tar").getAbsolutePath(); //$NON-NLS-1$
            if (SystemUtils.createTarArchive(context, srcDir, path,
                    " -C / --exclude lib*", 2 * 60 * 1000, true)) { //$NON-NLS-1$
                return new File(path);
            }
        }
        return null;
    }

    private String buildTimestampSuffix(String pkg) {
        return pkg
                + "_" + DateFormat.format("yyyyMMddkkmmss", new Date()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private String createWidgetFileName() {
        return "appwidgets_" + DateFormat.format("yyyyMMddkkmmss", new Date()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected void cleanup() {
        if (history != null) {
            history.deleteFiles();
        }
    }
}
