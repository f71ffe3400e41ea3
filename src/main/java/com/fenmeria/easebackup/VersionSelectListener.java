/*
 * Moves the dialog's cursor to the tapped version row and closes the dialog. The list only enables
 * rows that are allowed to be chosen.
 */
package com.fenmeria.easebackup;

import android.content.DialogInterface;

class VersionSelectListener implements DialogInterface.OnClickListener {
    final RecordDetailDialogFragment fragment;

    VersionSelectListener(RecordDetailDialogFragment recordDetailDialogFragment) {
        fragment = recordDetailDialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.cursor.setPosition(which);
        fragment.dismiss();
    }
}
