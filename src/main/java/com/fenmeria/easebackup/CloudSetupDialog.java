package com.fenmeria.easebackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.cloud.CloudProvider;
import com.fenmeria.easebackup.cloud.CloudResult;
import com.fenmeria.easebackup.cloud.CloudService;
import com.fenmeria.easebackup.storage.CloudServiceManager;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ProgressDialog;

/**
 * Finishes a pending cloud sign-in: the service's authorize step runs off the UI thread behind a
 * spinner, then the dialog closes and tells its target fragment, with its target request code and
 * RESULT_OK when the sign-in finished.
 */
public class CloudSetupDialog extends DialogFragment {

    /**
     * data is the result of the service's last sign-in screen, or null.
     */
    public static CloudSetupDialog newInstance(CloudProvider provider, Intent data) {
        CloudSetupDialog dialog = new CloudSetupDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_service_type", provider);
        bundle.putParcelable("extra_data", data);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Each instance, a rebuilt one too, runs the authorize step and closes itself when it is done.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        final Context context = getActivity().getApplicationContext();
        final CloudService service = CloudServiceManager.getInstance(context)
                .getService((CloudProvider) getArguments().getSerializable("extra_service_type"));
        final Intent data = getArguments().getParcelable("extra_data");
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                CloudResult result = service.authorize(context, data);
                final int resultCode = result != null && result.getResultCode() == ResultCode.FINISHED ? Activity.RESULT_OK
                        : Activity.RESULT_CANCELED;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            dismissAllowingStateLoss();
                            Fragment target = getTargetFragment();
                            if (target != null) {
                                target.onActivityResult(getTargetRequestCode(), resultCode, null);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.wait_a_moment));
        dialog.setIndeterminate(true);
        return dialog;
    }
}
