package com.fenmeria.easebackup.history;

import android.content.Context;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.data.RestoreIntent;

/**
 * A backup of the ringtones.
 */
public class RingtoneRecord extends TypedHistory {

    public RingtoneRecord(Context context) {
        super(context);
    }

    /**
     * The app has no restore for the ringtones, so there is no request.
     */
    @Override
    public RestoreIntent createRestoreIntent() {
        return null;
    }

    @Override
    public DataType getDataType() {
        return DataType.RINGTONE;
    }

}
