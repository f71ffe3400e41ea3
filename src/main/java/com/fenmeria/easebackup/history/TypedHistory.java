/*
 * Base for backup records whose subclasses each report the DataType of the data they hold.
 */
package com.fenmeria.easebackup.history;

import android.content.Context;

import com.fenmeria.easebackup.data.DataType;

public abstract class TypedHistory extends BackupRecord {

    public TypedHistory(Context context) {
        super(context);
    }

    public abstract DataType getDataType();

}
