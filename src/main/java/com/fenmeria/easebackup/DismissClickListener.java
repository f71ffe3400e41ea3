/*
 * Closes the record detail dialog when its button is clicked, whatever the button or item index.
 */
package com.fenmeria.easebackup;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final RecordDetailDialogFragment fragment;

    DismissClickListener(RecordDetailDialogFragment recordDetailDialogFragment) {
        fragment = recordDetailDialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.dismiss();
    }
}
