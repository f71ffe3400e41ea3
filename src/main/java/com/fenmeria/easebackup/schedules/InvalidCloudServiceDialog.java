package com.fenmeria.easebackup.schedules;

import com.fenmeria.easebackup.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.AlertDialogFragment;

/**
 * Public with the default constructor, so the fragment manager can rebuild it after a rotation.
 */
public class InvalidCloudServiceDialog extends AlertDialogFragment {
	
	/**
	 * The message is fixed, and OK is the only button; it dismisses this fragment.
	 */
	@Override
	protected void onCreateDialog(AlertDialog.Builder builder) {
        builder.setMessage(R.string.alert_invalid_cloud_service_state)
                .setPositiveButton(R.string.ok, new DismissCloudServiceDialogListener(this));
	}
}
