package com.fenmeria.easebackup;

import android.os.Bundle;
import android.text.format.DateFormat;

import com.fenmeria.easebackup.schedules.BackupPlan;
import com.fenmeria.easebackup.schedules.BackupScheduler;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * Tells that another plan already runs at the plan's next time; the plan is not saved.
 */
public class PlanConflictDialog extends DialogFragment {

    public static PlanConflictDialog newInstance(BackupPlan plan) {
        PlanConflictDialog dialog = new PlanConflictDialog();
        Bundle args = new Bundle();
        args.putParcelable("backup_plan", plan);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BackupPlan plan = getArguments().getParcelable("backup_plan");
        CharSequence time = DateFormat.format("yyyy-MM-dd kk:mm", BackupScheduler.computeNextTime(plan));
        return new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.schedule_backup_conflict, time))
                .setPositiveButton(R.string.ok, null).create();
    }
}
