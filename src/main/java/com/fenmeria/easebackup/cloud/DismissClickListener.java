/*
 * Close-button handler for BackupDetailDialog; it dismisses the fragment whatever button index or
 * DialogInterface it is given.
 */
package com.fenmeria.easebackup.cloud;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final BackupDetailDialog dialog;

    DismissClickListener(BackupDetailDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialog.dismiss();
    }
}
