/*
 * Shows one app's backup details in an alert dialog. Each of the two factories packs its values
 * into the fragment arguments under "extra_..." keys. onCreate reads them back into fields,
 * formatting the time and size. onCreateDialog then puts the text from buildMessage into an
 * inflated view, with the app name as title and a close button. The cloud-entry factory stores a
 * backup state. The history-record factory compares the installed package's version code with the
 * record's and stores an install state. Because every field is rebuilt from the arguments, a
 * dialog the system recreates shows the same text.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.Date;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * Shows one app's backup details. Exactly one of backupState or installState is set, depending on
 * which factory built the dialog.
 */
public class AppBackupDetailDialog extends DialogFragment {
    private String appName;
    /**
     * Set only through the cloud-entry factory; when non-null it decides the message layout and
     * installState is ignored.
     */
    private BackupState backupState;
    /**
     * Set only through the history-record factory and used only while backupState is null.
     */
    private CloudAppStatus installState;
    private String backupTime;
    private String backupSize;

    /**
     * The cloud entry's backup path, or the history record's formatLabel(false) text; shown after
     * the backup state label.
     */
    private String backupContent;
    private String backupVersion;
    /**
     * The installed version name, the entry's own version name for cloud entries, or the
     * UNINSTALLED label text when the app is missing.
     */
    private String localVersion;

    /**
     * A public no-argument constructor is needed so the system can recreate the fragment. All
     * state comes from the arguments.
     */
    public AppBackupDetailDialog() {

    }

    /**
     * Used for cloud list entries. It sets a backup state and no install state.
     */
    public static AppBackupDetailDialog newInstance(final CloudAppEntry appEntry) {
        // The key strings here must match those onCreate reads, since the arguments are the
        // dialog's only state.
        AppBackupDetailDialog dialog = new AppBackupDetailDialog();
        Bundle args = new Bundle();
        args.putString("extra_app_name", appEntry.getAppName());
        // onCreate casts whatever is stored under this key to BackupState.
        args.putSerializable("extra_backup_state", appEntry.getStatus());
        args.putString("extra_backup_content",
                appEntry
                        .getBackupPath());
        args.putString("extra_backup_version",
                appEntry
                        .getBackupVersionName());
        args.putString("extra_local_app_version",
                appEntry
                        .getVersionName());
        // Stored as raw longs; onCreate formats them only when they are positive.
        args.putLong("extra_backup_time", appEntry.getBackupTime());
        args.putLong("extra_backup_files_size", appEntry.getBackupSize());
        // Arguments set before the fragment is shown travel with it when it is recreated.
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Used for history records. It sets an install state and no backup state, with the installed
     * version compared against the record's version code.
     */
    public static AppBackupDetailDialog newInstance(final Context context, AppBackupRecord
            appBackupRecord) {
        AppBackupDetailDialog dialog = new AppBackupDetailDialog();
        // Name, version name, version code and package name all come from the record's AppInfo.
        AppInfo appInfo = appBackupRecord.getAppInfo();
        {
            Bundle args = new Bundle();
            args.putString("extra_app_name", appInfo.getAppName());
            args.putString("extra_backup_content",
                    appBackupRecord.formatLabel(false));
            args.putString("extra_backup_version",
                    appInfo.getVersionName());
            // Kept as epoch milliseconds and turned back into a Date in onCreate.
            args.putLong("extra_backup_time", appBackupRecord.getDate().getTime());
            args.putLong("extra_backup_files_size", appBackupRecord.getTotalSize(false));

            final int cloudVersionCode = appInfo.getVersionCode();
            CloudAppStatus state = null;
            final String packageName = appInfo.getPackageName();
            final PackageManager packageManager = context.getPackageManager();
            try {
                // With flags 0 this fetches only the basic package info; a package that is not
                // installed throws NameNotFoundException.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                int localVersion = packageInfo.versionCode;
                // For example, installed version 12 and recorded version 15 gives CLOUD_NEWER.
                if (localVersion == cloudVersionCode) {
                    state = CloudAppStatus.INSTALLED;
                } else if (localVersion < cloudVersionCode) {
                    state = CloudAppStatus.CLOUD_NEWER;
                } else {
                    state = CloudAppStatus.LOCAL_NEWER;
                }
                args.putString("extra_local_app_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // When the app is not installed, the local version line shows the UNINSTALLED
                // label text.
                state = CloudAppStatus.UNINSTALLED;
                args.putString("extra_local_app_version", state.getText(context));
            }
            // This key differs from the cloud factory's "extra_backup_state", so a dialog from
            // this factory has a null backupState.
            args.putSerializable("extra_app_install_state", state);
            dialog.setArguments(args);
        }
        return dialog;
    }

    /**
     * The fragment's onCreate runs before onCreateDialog, so the fields are filled before
     * buildMessage reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        appName = args.getString("extra_app_name");
        // getSerializable gives null for a key that was never put, which leaves the other
        // factory's state unset.
        backupState = (BackupState) args.getSerializable("extra_backup_state");
        installState = (CloudAppStatus) args.getSerializable("extra_app_install_state");
        // Missing longs read as 0. Time and size are formatted only when positive and otherwise
        // stay null.
        long backupTimeMills = args.getLong("extra_backup_time");
        if (backupTimeMills > 0) {
            backupTime = DateFormat.format("yyyy-MM-dd kk:mm", new Date(backupTimeMills)).toString();
        }
        long backupFileSize = args.getLong("extra_backup_files_size");
        if (backupFileSize > 0) {
            // The activity is the context for formatting the byte count.
            backupSize = SystemUtils.formatFileSize(getActivity(), backupFileSize);
        }
        backupContent = args.getString("extra_backup_content");
        backupVersion = args.getString("extra_backup_version");
        localVersion = args.getString("extra_local_app_version");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the alert dialog hosts the view through setView.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout
                .backup_detail_dialog_content_view, null, false);
        TextView messageView = (TextView) contentView.findViewById(R.id.message);
        String message = buildMessage();
        messageView.setText(message);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(appName)
                .setView(contentView)
                .setPositiveButton(R.string.close, new DismissListener(this))
                .create();
        return dialog;
    }

    /**
     * Chooses the layout from the two states. Each line pairs a label string resource with its
     * value, and a blank line separates the lines.
     */
    private String buildMessage() {
        String message;
        // A backup state takes priority. NOT_BACKUPED shows only the state and the local version.
        if (backupState != null) {
            if (backupState == BackupState.NOT_BACKUPED) {
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append(getString(R.string.backup_state))
                        .append(getString(R.string.not_backuped))
                        .append("\n\n")
                        .append(getString(R.string.local_app_version))
                        .append(localVersion);
                message = messageBuilder.toString();
            } else {
                // Any other backup state shows five lines: content, backup version, local version,
                // time and size.
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append(getString(R.string.backup_state))
                        .append(backupContent)
                        .append("\n\n")
                        .append(getString(R.string.app_version))
                        .append(backupVersion)
                        .append("\n\n")
                        .append(getString(R.string.local_app_version))
                        .append(localVersion)
                        .append("\n\n")
                        .append(getString(R.string.backup_time))
                        .append(backupTime)
                        .append("\n\n")
                        .append(getString(R.string.app_backup_size))
                        .append(backupSize);
                message = messageBuilder.toString();
            }
        } else if (installState != null) {
            // Uses the same five lines as the backed-up case. The install state itself is not
            // written into the text; it only selects this branch.
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append(getString(R.string.backup_state))
                    .append(backupContent)
                    .append("\n\n")
                    .append(getString(R.string.app_version))
                    .append(backupVersion)
                    .append("\n\n")
                    .append(getString(R.string.local_app_version))
                    .append(localVersion)
                    .append("\n\n")
                    .append(getString(R.string.backup_time))
                    .append(backupTime)
                    .append("\n\n")
                    .append(getString(R.string.app_backup_size))
                    .append(backupSize);
            message = messageBuilder.toString();
        } else {
            // With neither state set, the message view gets null.
            message = null;
        }
        return message;
    }
}
