/*
 * Click listener that closes an AppBackupDetailDialog, whichever button was pressed.
 */
package com.fenmeria.easebackup.cloud;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final AppBackupDetailDialog dialog;

    DismissListener(AppBackupDetailDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The DialogInterface passed in is ignored; the field holding the detail dialog is what
        // gets dismissed.
        this.dialog.dismiss();
    }
}
