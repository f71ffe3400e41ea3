/*
 * Bookmark backup record that puts its backup files into a new BookmarkRestoreIntent and reports
 * the BOOKMARK data type. Item counting, labels and XML output come from CountedHistory.
 */
package com.fenmeria.easebackup.history;

import android.content.Context;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.data.RestoreIntent;
import com.fenmeria.easebackup.data.RestoreIntent.BookmarkRestoreIntent;

public class BookmarkHistory extends CountedHistory {

    public BookmarkHistory(Context context) {
        super(context);
    }

    @Override
    public RestoreIntent createRestoreIntent() {
        BookmarkRestoreIntent rsIntent = new BookmarkRestoreIntent();
        rsIntent.setFiles(getFiles());
        return rsIntent;
    }

    @Override
    public DataType getDataType() {
        return DataType.BOOKMARK;
    }

}
