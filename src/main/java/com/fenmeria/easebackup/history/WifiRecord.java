package com.fenmeria.easebackup.history;

import android.content.Context;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.data.RestoreIntent;
import com.fenmeria.easebackup.data.RestoreIntent.WifiRestoreIntent;

/**
 * A backup of the saved Wi-Fi networks.
 */
public class WifiRecord extends TypedHistory {

    public WifiRecord(Context context) {
        super(context);
    }

    /**
     * Builds a Wi-Fi restore request that carries this record's files.
     */
    @Override
    public RestoreIntent createRestoreIntent() {
        WifiRestoreIntent rsIntent = new WifiRestoreIntent();
        rsIntent.setFiles(getFiles());
        return rsIntent;
    }

    @Override
    public DataType getDataType() {
        return DataType.WIFI;
    }

}
