/*
 * Binds one row of the app restore list. Each row shows the group's icon and app name, a subtitle
 * built from the current record's install state or its date, the record label in parentheses, the
 * group's record count, and a checkbox that mirrors the adapter's checked state. Install-state
 * strings come from the owning fragment.
 */
package com.fenmeria.easebackup;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.AppHistory;
import com.fenmeria.easebackup.history.HistoryCursor;
import com.fenmeria.easebackup.history.InstallState;

class AppRecordAdapter extends CheckableRecordAdapter {
    /**
     * Used to resolve the install-state strings.
     */
    final AppRestoreFragment owner;

    public AppRecordAdapter(AppRestoreFragment owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void bindView(int position, View view) {
        HistoryCursor item = getItem(position);
        AppHistory group = (AppHistory) item.getList();
        Context context = getContext();

        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        imageView.setImageDrawable(group.getIcon(getContext()));

        // The row shows the record at the cursor's current position, not a fixed record of the
        // group.
        AppBackupRecord backupRecord = (AppBackupRecord) item.getCurrentRecord();

        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(group.getAppName());
        textView = (TextView) view.findViewById(R.id.subtitle);
        InstallState installState = backupRecord.getInstallState();
        // With no install state, the subtitle falls back to the backup date, formatted as
        // year-month-day hour:minute.
        if (installState == null) {
            textView.setText(DateFormat.format("yyyy-MM-dd kk:mm", backupRecord.getDate()).toString());
        } else {
            // A state other than the five listed yields null, which leaves the subtitle empty.
            textView.setText(installState == InstallState.INSTALLED ? owner.getString(R.string.installed)
                    : (installState == InstallState.UNINSTALLED ? owner.getString(R.string.uninstalled)
                            : (installState == InstallState.INSTALL_NEWER ? owner.getString(R.string.current_install_newer)
                                    : (installState == InstallState.BACKUP_NEWER ? owner.getString(R.string.updatable)
                                            : (installState == InstallState.NOT_MATCH ? owner.getString(R.string.not_match) : null)))));
        }

        textView = (TextView) view.findViewById(R.id.extraInfo);
        textView.setText(context.getString(R.string.message_with_parentheses, backupRecord.formatLabel(true)));

        textView = (TextView) view.findViewById(R.id.right_text);
        textView.setText(Integer.toString(group.getRecordCount()));

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        // The position tag tells the shared checkListener which row was toggled.
        checkBox.setTag(position);
        // The listener is detached while the recycled checkbox is set to this row's state, so that
        // setting it fires no change for a stale position. It is then reattached.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isItemChecked(position));
        checkBox.setOnCheckedChangeListener(checkListener);
    }

}
