/*
 * Builds one label and one check flag per kind in ENTRY_TYPES, with the same index for all three
 * arrays. A kind starts checked when an entry of that type was passed in. The flags are updated on
 * each tap, and on OK new entries are made for the checked kinds. Cancel has no listener, so it
 * sends nothing.
 */
package com.fenmeria.easebackup.schedules;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.BackupableEntry;
import com.fenmeria.easebackup.data.BackupableEntryFactory;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;
import java.util.Set;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * Multi-select list of the kinds of user data the app backs up. OK sends the checked entries to
 * the target fragment with request code 2 under "extra_user_data_entry", or no data when none is
 * checked.
 */
public class UserDataPickerDialog extends DialogFragment implements DialogInterface.OnMultiChoiceClickListener,
        DialogInterface.OnClickListener {

    /**
     * The kinds of user data that have a backup action; a plan's "all user data" backs up these.
     */
    static final DataType[] ENTRY_TYPES = { DataType.CONTACTS, DataType.CALL_LOG, DataType.BOOKMARK, DataType.WIFI,
            DataType.LAUNCHER };

    /**
     * Filled in onCreateDialog, so both click handlers depend on it having run first.
     */
    private boolean[] checked;

    public static UserDataPickerDialog newInstance(Set<BackupableEntry> selected) {
        UserDataPickerDialog dialog = new UserDataPickerDialog();
        Bundle arguments = new Bundle();
        // A null or empty selection puts no extra, so onCreateDialog reads null and starts with
        // nothing checked.
        if (!SystemUtils.isCollectionEmpty(selected)) {
            arguments.putParcelableArrayList("extra_user_data_entry", new ArrayList<BackupableEntry>(selected));
        }
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<BackupableEntry> selected = getArguments().getParcelableArrayList("extra_user_data_entry");
        CharSequence[] labels = new CharSequence[ENTRY_TYPES.length];
        checked = new boolean[ENTRY_TYPES.length];
        // A kind is checked if any passed entry has that type. For example, a selection holding
        // only a Wi-Fi entry checks index 3. Passed entries of a type not in ENTRY_TYPES are
        // dropped.
        for (int i = 0; i < ENTRY_TYPES.length; i++) {
            labels[i] = ENTRY_TYPES[i].getLabel(getActivity());
            if (selected != null) {
                for (BackupableEntry entry : selected) {
                    checked[i] |= entry.getEntryType() == ENTRY_TYPES[i];
                }
            }
        }
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.select_user_data_entry)
                .setMultiChoiceItems(labels, checked, this).setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, null).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which indexes the labels, and so indexes ENTRY_TYPES too.
        checked[which] = isChecked;
    }

    /**
     * OK: the result goes to the target, as AppPickerDialog sends its own.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Fragment target = getTargetFragment();
        // Without a target fragment, OK just closes the dialog and the choice is lost.
        if (target != null) {
            ArrayList<BackupableEntry> entries = new ArrayList<BackupableEntry>();
            for (int i = 0; i < ENTRY_TYPES.length; i++) {
                if (checked[i]) {
                    // New entries are made from the checked types; the entries passed in are not
                    // reused.
                    entries.add(BackupableEntryFactory.create(getActivity(), ENTRY_TYPES[i]));
                }
            }
            // When nothing is checked the target gets RESULT_OK with a null intent, not an empty
            // list.
            target.onActivityResult(2, Activity.RESULT_OK,
                    entries.isEmpty() ? null : new Intent().putParcelableArrayListExtra("extra_user_data_entry", entries));
        }
    }
}
