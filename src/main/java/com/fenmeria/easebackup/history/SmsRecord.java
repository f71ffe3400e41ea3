package com.fenmeria.easebackup.history;

import android.content.Context;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.data.RestoreIntent;

/**
 * A backup of the text messages (SMS).
 */
public class SmsRecord extends TypedHistory {

    public SmsRecord(Context context) {
        super(context);
    }

    /**
     * The app has no restore for the text messages (SMS), so there is no request.
     */
    @Override
    public RestoreIntent createRestoreIntent() {
        return null;
    }

    @Override
    public DataType getDataType() {
        return DataType.SMS;
    }

}
