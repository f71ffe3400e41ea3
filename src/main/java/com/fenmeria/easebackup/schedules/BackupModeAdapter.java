/*
 * Spinner adapter for the app backup mode labels: positions 1 and 2 are selectable only when the
 * application reports root access, and every other position stays enabled.
 */
package com.fenmeria.easebackup.schedules;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fenmeria.easebackup.EaseBackupApplication;

class BackupModeAdapter extends ArrayAdapter<CharSequence> {

    final EditBackupPlanFragment fragment;

    BackupModeAdapter(EditBackupPlanFragment fragment, Context context, int resource, CharSequence[] labels) {
        super(context, resource, labels);
        this.fragment = fragment;
    }

    @Override
    public boolean isEnabled(int position) {
        if (position == 1 || position == 2) {
            return ((EaseBackupApplication) fragment.getActivity().getApplication()).hasRootAccess(true);
        }
        return true;
    }
}
