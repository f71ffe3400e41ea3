/*
 * Warns that a schedule's backup content is invalid, in an alert whose only button is OK, which
 * dismisses the fragment. After the dialog exists, onActivityCreated stops taps outside it from
 * closing it.
 */
package com.fenmeria.easebackup.schedules;

import android.os.Bundle;

import com.fenmeria.easebackup.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * Public with the default constructor, so the fragment manager can rebuild it after a rotation.
 */
public class InvalidScheduleDialog extends DialogFragment {
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.alert_invalid_schedule_backup_content)
                .setPositiveButton(R.string.ok, new DismissScheduleDialogListener(this))
                .create();
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final Dialog dialog = getDialog();
    	// getDialog() is null when the fragment isn't showing as a dialog, so the setting is
    	// skipped then.
    	if(dialog != null) {
    		dialog.setCanceledOnTouchOutside(false);
    	}
	}
}
