package com.fenmeria.easebackup.history;

import android.content.Context;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.data.RestoreIntent;

/**
 * A backup of the multimedia messages (MMS).
 */
public class MmsRecord extends TypedHistory {

    public MmsRecord(Context context) {
        super(context);
    }

    /**
     * The app has no restore for the multimedia messages (MMS), so there is no request.
     */
    @Override
    public RestoreIntent createRestoreIntent() {
        return null;
    }

    @Override
    public DataType getDataType() {
        return DataType.MMS;
    }

}
