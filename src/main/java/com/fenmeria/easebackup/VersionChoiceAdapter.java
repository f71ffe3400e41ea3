/*
 * Supplies the rows of the version list in the record detail dialog, reading the group from the
 * fragment's cursor on every call. Each row shows the record date, the app version for app
 * records, and the record label when it has one. Disabled rows also get a root-required note, and
 * a radio button marks the cursor's current position.
 */
package com.fenmeria.easebackup;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.history.BackupType;

class VersionChoiceAdapter extends BaseAdapter {
    final RecordDetailDialogFragment fragment;

    VersionChoiceAdapter(RecordDetailDialogFragment recordDetailDialogFragment) {
        super();
        fragment = recordDetailDialogFragment;
    }

    @Override
    public int getCount() {
        // Counts and items are read live from the cursor's group instead of a copy.
        return fragment.cursor.getList().getRecordCount();
    }

    @Override
    public Object getItem(int position) {
        return fragment.cursor.getList().getRecord(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    /**
     * An app record whose backup type is DATA is disabled when the device has no root. Every other
     * record stays enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        HistoryRecord backupRecord = (HistoryRecord) getItem(position);
        if (backupRecord instanceof AppBackupRecord) {
            BackupType type = ((AppBackupRecord) backupRecord).getBackupType(true);
            if (!fragment.rooted && type == BackupType.DATA) {
                return false;
            }
        }

        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Reuses the recycled view when one is given. Every field below is set on each call,
            // so no value is left over from another row.
            convertView = fragment.inflater.inflate(R.layout.history_record_info_with_singlecheck, parent, false);
        }

        HistoryRecord backupRecord = (HistoryRecord) getItem(position);

        TextView textView = (TextView) convertView.findViewById(R.id.title);
        textView.setText(DateFormat.format("yyyy-MM-dd kk:mm", backupRecord.getDate()));
        textView = (TextView) convertView.findViewById(R.id.second_line);
        if (backupRecord instanceof AppBackupRecord) {
            textView.setVisibility(View.VISIBLE);
            String versionName = ((AppBackupRecord) backupRecord).getAppInfo().getVersionName();
            textView.setText(fragment.getActivity().getString(R.string.version_info, versionName));
        } else {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) convertView.findViewById(R.id.subInfo);
        // An empty label hides the line instead of leaving a blank gap.
        if (TextUtils.isEmpty(backupRecord.formatLabel(true))) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(backupRecord.formatLabel(true));
        }
        textView = (TextView) convertView.findViewById(R.id.extraInfo);
        if (backupRecord instanceof AppBackupRecord) {
            // The need-root note appears exactly on the app rows that isEnabled disables.
            if (!isEnabled(position)) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(fragment.getString(R.string.message_with_parentheses, fragment.getString(R.string.need_root)));
            } else {
                textView.setVisibility(View.GONE);
            }
        } else {
            textView.setVisibility(View.GONE);
        }
        RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
        // The radio button is made not clickable, so a tap goes to the list item and its click
        // listener.
        radioButton.setClickable(false);
        // A disabled row never shows as selected, even when the cursor points at it.
        radioButton.setChecked(isEnabled(position) && fragment.cursor.getPosition() == position);

        return convertView;
    }
}
