/*
 * Call log backup record that puts its backup files into a new CallLogRestoreIntent and reports
 * the CALL_LOG data type. Item counting, labels and XML output come from CountedHistory.
 */
package com.fenmeria.easebackup.history;

import android.content.Context;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.data.RestoreIntent;
import com.fenmeria.easebackup.data.RestoreIntent.CallLogRestoreIntent;

public class CallLogHistory extends CountedHistory {

    public CallLogHistory(Context context) {
        super(context);
    }

    @Override
    public RestoreIntent createRestoreIntent() {
        CallLogRestoreIntent rsIntent = new CallLogRestoreIntent();
        rsIntent.setFiles(getFiles());
        return rsIntent;
    }

    @Override
    public DataType getDataType() {
        return DataType.CALL_LOG;
    }

}
