/*
 * Contacts backup record that reports the CONTACTS data type. Its restore intent carries the
 * record's backup files and the user's contacts ignore preference.
 */
package com.fenmeria.easebackup.history;

import android.content.Context;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.data.RestoreIntent;
import com.fenmeria.easebackup.data.RestoreIntent.ContactsRestoreIntent;
import com.fenmeria.easebackup.storage.AppPreferences;

public class ContactsHistory extends CountedHistory {

    public ContactsHistory(Context context) {
        super(context);
    }

    @Override
    public RestoreIntent createRestoreIntent() {
        // The preference is read each time an intent is built, so a later change does not reach
        // intents already created.
        boolean ignoreSetting = AppPreferences.getInstance(getContext()).isContactsIgnoringSetting();
        RestoreIntent rsIntent = new ContactsRestoreIntent(ignoreSetting);
        rsIntent.setFiles(getFiles());
        return rsIntent;
    }

    @Override
    public DataType getDataType() {
        return DataType.CONTACTS;
    }

}
