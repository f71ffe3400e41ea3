package com.fenmeria.easebackup;

import android.os.Bundle;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * The upsell shown when a paid feature is asked for without the full version: the feature's
 * message and a close button. kind is the feature: 1 cloud backup, 2 scheduled backup.
 */
public class AdsDialog extends DialogFragment {

    public static AdsDialog newInstance(int kind, String message) {
        AdsDialog dialog = new AdsDialog();
        Bundle args = new Bundle();
        args.putInt("kind", kind);
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
                .setMessage(getArguments().getString("message"))
                .setNegativeButton(R.string.close, null).create();
    }
}
