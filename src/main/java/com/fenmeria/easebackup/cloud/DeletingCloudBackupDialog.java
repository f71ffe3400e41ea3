package com.fenmeria.easebackup.cloud;

import android.os.Bundle;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.storage.CloudServiceManager;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ProgressDialog;

/**
 * Indeterminate progress dialog shown while every backup on one cloud service is deleted.
 */
public class DeletingCloudBackupDialog extends DialogFragment {

    CloudService service;
    private boolean deletionStarted;

    /**
     * serviceType is required. It goes in the arguments bundle so onCreate can read it again after
     * the fragment is recreated.
     */
    public static DeletingCloudBackupDialog newInstance(CloudProvider serviceType) {
        if (null == serviceType) {
            throw new IllegalArgumentException();
        }
        DeletingCloudBackupDialog dialog = new DeletingCloudBackupDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_service_type", serviceType);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CloudProvider serviceType = (CloudProvider) getArguments().getSerializable("extra_service_type");
        service = CloudServiceManager.getInstance(getActivity()).getService(serviceType);
        // With no service for this provider there is nothing to delete, so the dialog closes
        // itself.
        if (null == service) {
            this.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Only touches outside the dialog are blocked from cancelling it.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.deleting_clould_backup_files));
        dialog.setIndeterminate(true);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Deletion runs off the UI thread, and DismissResultNotifier closes the dialog once a
        // result is delivered. Without a service the dialog has closed itself and nothing runs.
        // It starts once: coming back to the dialog while it runs starts no second one.
        if (service != null && !deletionStarted) {
            deletionStarted = true;
            new Thread(new DismissResultNotifier(this)).start();
        }
    }
}
