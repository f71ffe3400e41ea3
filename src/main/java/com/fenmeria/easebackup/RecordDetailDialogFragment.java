/*
 * Shows a dialog that lists every record of the group selected in the host activity, so the user
 * can pick one version. The title is the group label, plus the current record's version name for
 * app groups. The list adapter and the click listeners read the package-visible cursor, inflater
 * and rooted fields, so onCreate must set them before onCreateDialog runs.
 */
package com.fenmeria.easebackup;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.AppHistory;
import com.fenmeria.easebackup.history.HistoryCursor;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.history.HistoryOwner;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class RecordDetailDialogFragment extends DialogFragment {

    private HistoryOwner provider;

    /**
     * The host's selection. The version list reads it, and the select listener moves its position.
     */
    HistoryCursor cursor;

    LayoutInflater inflater;

    /**
     * Read once in onCreate. Without root, data-only app records are disabled in the list.
     */
    boolean rooted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        try {
            // The host must implement HistoryOwner; otherwise the exception is rethrown with the
            // activity's name.
            provider = (HistoryOwner) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement RecordGroupProvider");
        }

        cursor = provider.getSelection();
        // With no selection the dialog closes itself; allowing state loss lets the dismiss go
        // through even after state has been saved. Not showing a dialog keeps onCreateDialog from
        // being called without a cursor.
        if (cursor == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        } else {
            inflater = LayoutInflater.from(getActivity());
            rooted = ((EaseBackupApplication) getActivity().getApplication()).hasRootAccess(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        if (dialog != null) {
            // getDialog is null when no dialog is shown, as in the no-selection case. Otherwise,
            // outside taps are kept from closing the dialog.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HistoryList historyList = cursor.getList();
        FragmentActivity activity = getActivity();
        String title = historyList.getLabel(activity);

        if (historyList instanceof AppHistory) {
            AppBackupRecord backupRecord = (AppBackupRecord) cursor.getCurrentRecord();
            if (backupRecord != null) {
                AppInfo appInfo = backupRecord.getAppInfo();
                if (appInfo != null) {
                    // The version name is appended in the message_with_parentheses format only
                    // when the current record has AppInfo.
                    title += getString(R.string.message_with_parentheses, appInfo.getVersionName());
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title).setAdapter(new VersionChoiceAdapter(this), new VersionSelectListener(this))
                .setPositiveButton(R.string.close, new DismissClickListener(this));

        return builder.create();
    }

}
