/*
 * Restores bookmarks from the backup file passed as a parcelable under "extra_backup_file".
 * execute rejects a missing or invalid file. It then takes a snapshot of the three sync settings
 * into package-private flags and hands parsing and inserting to BookmarkRestoreHandler, which
 * reads those flags and calls bookmarkExists before each insert.
 */
package com.fenmeria.easebackup.action;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Browser;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.BookmarkEntry;
import com.fenmeria.easebackup.history.BackupFile;

import java.io.File;

public class BookmarkRestoreAction extends RestoreAction {

	private ActionResult result;

	boolean syncFolders = false;

	boolean syncThumbnails = false;

	boolean syncTouchIcons = false;

	@Override
	protected ActionResult execute(Context context, Bundle param) {
		BackupFile backupFile = param
				.getParcelable("extra_backup_file");

		// Backup file not found
		if (backupFile == null || !backupFile.isValid()) {
			// Prepare failed action result
			result = new ActionResultBuilder(context)
					.setResultCode(ResultCode.EXCEPTION_OCCURRED)
					.setTitleRes(R.string.restore_action_failed)
					.setMessageRes(R.string.backup_file_not_found).build();
			return result;
		}

		// Read once per run, so every bookmark in one restore uses the same settings.
		syncFolders = BookmarkEntry.isFolderSyncEnabled(context);
		syncThumbnails = BookmarkEntry.isThumbnailSyncEnabled(context);
		syncTouchIcons = BookmarkEntry.isTouchIconSyncEnabled(context);

		File file = backupFile.getFile();
		// Otherwise restore bookmarks from it
		return new BookmarkRestoreHandler(this, context).restoreFrom(file);
	}

	/**
	 * An entry counts as existing when any bookmark row has exactly the same title and URL. A null
	 * cursor from the provider counts as not existing, so the entry is inserted.
	 */
	boolean bookmarkExists(Context context, BookmarkEntry entry) {
		ContentResolver resolver = context.getContentResolver();
		boolean exists = false;
		// Query
		String selection = Browser.BookmarkColumns.BOOKMARK + "=1 AND "
				+ Browser.BookmarkColumns.TITLE + "=? AND " + Browser.BookmarkColumns.URL
				+ "=?";
		String title = entry.getTitle();
		String url = entry.getUrl();
		Cursor cursor = resolver
				.query(Browser.BOOKMARKS_URI, new String[] {
						Browser.BookmarkColumns._ID, Browser.BookmarkColumns.CREATED },
						selection, new String[] { title, url }, null);
		try{
			if(cursor != null){
				exists = cursor.getCount() > 0;
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return exists;
	}

}
