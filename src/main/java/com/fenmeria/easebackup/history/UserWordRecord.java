package com.fenmeria.easebackup.history;

import android.content.Context;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.data.RestoreIntent;

/**
 * A backup of the user dictionary words.
 */
public class UserWordRecord extends TypedHistory {

    public UserWordRecord(Context context) {
        super(context);
    }

    /**
     * The app has no restore for the user dictionary words, so there is no request.
     */
    @Override
    public RestoreIntent createRestoreIntent() {
        return null;
    }

    @Override
    public DataType getDataType() {
        return DataType.USER_WORD;
    }

}
