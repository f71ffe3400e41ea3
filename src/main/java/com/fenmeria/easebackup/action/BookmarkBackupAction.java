/*
 * Backs up the browser's bookmarks into an XML file in the directory passed as "backup_path".
 * execute queries the bookmark rows, adding optional columns according to the sync settings read
 * from BookmarkEntry. writeBookmarks then streams a Bookmarks root holding one element per row,
 * and writeBookmark turns each row into a BookmarkEntry. Any write failure travels back to execute
 * through the shared result field; otherwise execute records the file and count in a
 * BookmarkHistory. Cancellation is polled once per row, and a cancelled run deletes the partial
 * file.
 */
package com.fenmeria.easebackup.action;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Browser;
import android.text.format.DateFormat;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.BookmarkEntry;
import com.fenmeria.easebackup.data.BookmarkEntryBuilder;
import com.fenmeria.easebackup.history.BookmarkHistory;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class BookmarkBackupAction extends BundleAction {

	/**
	 * Columns every bookmark row is read with; execute copies this into a list and appends folder,
	 * thumbnail and touch_icon only when the matching sync setting is on.
	 */
	private static final String[] FULL_PROJECTION = new String[] {
			Browser.BookmarkColumns._ID, Browser.BookmarkColumns.TITLE,
			Browser.BookmarkColumns.URL, Browser.BookmarkColumns.CREATED,
			Browser.BookmarkColumns.DATE, Browser.BookmarkColumns.VISITS,
			Browser.BookmarkColumns.FAVICON };

	private static final String[] SUMMARY_PROJECTION = new String[] {
			Browser.BookmarkColumns._ID, Browser.BookmarkColumns.TITLE,
			"folder" };

	private BookmarkHistory history;

	private File backupDir;

	private File backupFile;

	/**
	 * Set by writeBookmarks only on a failure, so execute reads a null value after writeBookmarks
	 * as success.
	 */
	private ActionResult result;

	private Progress progress;

	private int totalCount;

	private boolean hasFolder = false;

	/**
	 * hasThumbnail and hasTouchIcon tell writeBookmark whether those optional columns were
	 * queried; when a flag is off, that blob stays null.
	 */
	private boolean hasThumbnail = false;

	private boolean hasTouchIcon = false; 
	
	@Override
	protected ActionResult execute(Context context, Bundle param) {
		backupDir = (File) param.getSerializable("backup_path");
		// External storage unavaliable
		if (backupDir == null) {
			return new HistoryActionResultBuilder(context)
					.setResultCode(ResultCode.EXCEPTION_OCCURRED)
					.setTitleRes(R.string.backup_action_failed)
					.setMessageRes(R.string.external_storage_unavaliable)
					.build();
		}

		List<String> columnNames = new ArrayList<String>(Arrays.asList(FULL_PROJECTION));
		hasFolder = BookmarkEntry.isFolderSyncEnabled(context);
		if(hasFolder){
			columnNames.add("folder");
		}
		hasThumbnail = BookmarkEntry.isThumbnailSyncEnabled(context);
		if(hasThumbnail){
			columnNames.add("thumbnail");
		}
		hasTouchIcon = BookmarkEntry.isTouchIconSyncEnabled(context);
		if(hasTouchIcon){
			columnNames.add("touch_icon");
		}
		
		// The selection keeps only rows flagged as bookmarks and leaves out the plain history
		// entries stored in the same table.
		Cursor cursor = context.getContentResolver().query(Browser.BOOKMARKS_URI,
				columnNames.toArray(new String[columnNames.size()]),
				Browser.BookmarkColumns.BOOKMARK + "=1", null, null);

		// No bookmark to backup
		if (cursor == null || cursor.getCount() < 1) {
			result = new HistoryActionResultBuilder(context)
					.setResultCode(ResultCode.EXCEPTION_OCCURRED)
					.setTitleRes(R.string.backup_action_failed)
					.setMessageRes(R.string.bookmark_unavaliable).build();
			if (cursor != null) {
				cursor.close();
			}
			return result;
		}
		// The row count is both the progress maximum and the count attribute on the root element.
		totalCount = cursor.getCount();
		progress = new Progress(2).setMax(totalCount)
				.setMessage(context.getString(R.string.msg_backuping));

		// Something must wrong, cursor cannot move to first
		if (!cursor.moveToFirst()) {
			result = new HistoryActionResultBuilder(context)
					.setResultCode(ResultCode.EXCEPTION_OCCURRED)
					.setTitleRes(R.string.backup_action_failed)
					.setMessageRes(R.string.unknown_exception).build();
			return result;
		}

		try {
			// The cursor is already on its first row here, which the do-while in writeBookmarks
			// relies on; the finally closes it whether writing succeeds or throws.
			writeBookmarks(context, cursor);
		} finally {
			cursor.close();
		}
		// Cancellation is checked before result, so a cancelled run reports cancelled even if a
		// write error was also recorded.
		if (isCancelled()) {
			// If the action was cancelled before completion, the when backup
			// file may only be half complete, so delete it!
			if (backupFile != null && backupFile.exists()) {
				backupFile.delete();
			}
			result = new HistoryActionResultBuilder(context).setResultCode(
					ResultCode.CANCELLED).setTitleRes(
					R.string.action_cancelled).build();
		}
		// All is done
		else if (result == null) {
			// Reached only when there was neither a cancellation nor a write error.
			history = new BookmarkHistory(context);
			history.addBackupFile(backupFile);
			history.setItemCount(totalCount);

			result = new HistoryActionResultBuilder(context).setResultCode(
					ResultCode.FINISHED).setTitleRes(
					R.string.backup_action_finished).setMessage(
					context.getString(R.string.bookmarks_backup_result,
							totalCount)).setIconRes(totalCount).setActionRes(
					totalCount).setHistory(history).build();
		}
		return result;
	}

	private void writeBookmarks(Context context, Cursor cursor) {
		// The backup file
		backupFile = new File(backupDir, buildFileName());

		XMLWriter writer = null;
		// Create XML writer
		try {
			// If the writer cannot be created, result is set and the method returns without
			// touching the cursor, so execute skips the history step.
			writer = SystemUtils.createEncodedXmlWriter(backupFile);
		} catch (IOException e) {
			e.printStackTrace();
			result = new HistoryActionResultBuilder(context).setResultCode(
					ResultCode.EXCEPTION_OCCURRED).setTitleRes(
					R.string.backup_action_failed).setMessageRes(
					R.string.sdcard_unavliable_or_insufficient_space).build();
			return;
		}

		try {
			try {
				writer.startDocument();

				Element bookmarks = DocumentHelper.createElement("Bookmarks");
				bookmarks.addAttribute("count", Integer
						.toString(totalCount));
				writer.writeOpen(bookmarks);

				// Loop through cursor
				int count = 0;
				// A do-while is used because the cursor already points at the first row; each pass
				// writes the current row, and moveToNext ends the loop after the last one.
				do {
					// If the action was cancelled, quit!
					if (isCancelled()) {
						// Breaking still falls through to close the root and end the document;
						// execute then deletes the file.
						break;
					}
					writeBookmark(context, writer, cursor);
					// Publish progress every 10 bookmark
					if (++count % 10 == 0) {
						// count is incremented before the test, so with 25 rows progress is
						// published at 10 and 20 only, and the last 5 rows publish nothing.
						publishProgress(progress.setProgress(count));
					}
				} while (cursor.moveToNext());
				// Write close tag
				writer.writeClose(bookmarks);
				writer.endDocument();
			} finally {
				// The writer is closed even on an IOException or SAXException, which the outer
				// catches turn into a failure result.
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = new HistoryActionResultBuilder(context).setResultCode(
					ResultCode.EXCEPTION_OCCURRED).setTitleRes(
					R.string.backup_action_failed).setMessageRes(
					R.string.sdcard_unavliable_or_insufficient_space).build();
		} catch (SAXException e) {
			e.printStackTrace();
			result = new HistoryActionResultBuilder(context).setResultCode(
					ResultCode.EXCEPTION_OCCURRED).setTitleRes(
					R.string.backup_action_failed).setMessageRes(
					R.string.unknown_exception).build();
		}
	}

	private void writeBookmark(Context context, XMLWriter writer, Cursor cursor)
			throws IOException {
		String title = cursor.getString(cursor
				.getColumnIndex(Browser.BookmarkColumns.TITLE));
		String url = cursor.getString(cursor
				.getColumnIndex(Browser.BookmarkColumns.URL));
		long created = cursor.getLong(cursor
				.getColumnIndex(Browser.BookmarkColumns.CREATED));
		long date = cursor.getLong(cursor
				.getColumnIndex(Browser.BookmarkColumns.DATE));
		int visits = cursor.getInt(cursor
				.getColumnIndex(Browser.BookmarkColumns.VISITS));
		
		byte[] favicon = cursor.getBlob(cursor
				.getColumnIndex(Browser.BookmarkColumns.FAVICON));
		
		byte[] thumbnail = null;
		try{
			// A failure while reading the optional blob is swallowed and leaves it null, so the
			// bookmark is still written without it.
			thumbnail = hasThumbnail ? cursor.getBlob(cursor.getColumnIndex("thumbnail")) : null;
		} catch (Exception e){
		}
		
		byte[] touchIcon = null;
		try{
			touchIcon = hasTouchIcon ? cursor.getBlob(cursor.getColumnIndex("touch_icon")) : null;
		} catch (Exception e){
		}

		BookmarkEntry entry = new BookmarkEntryBuilder().setTitle(title)
		.setUrl(url).setCreated(created).setDate(date).setVisits(visits).setFavicon(favicon)
		.setThumbnail(thumbnail).setTouchIcon(touchIcon).build();
		
		// Each element is written to the open stream as soon as it is built.
		writer.write(entry.toElement());
	}

	/**
	 * Creates a new file name basing on the current time "yyyyMMddkkmmss"
	 */
	private String buildFileName() {
		Date now = new Date();
		StringBuilder builder = new StringBuilder();
		builder.append("bookmarks_");
		// Every field has two digits except the four-digit year, giving a fixed 14-digit stamp, so
		// names sort in time order; two backups in the same second get the same name.
		builder.append(DateFormat.format("yyyyMMddkkmmss", now));
		builder.append(".dat");
		return builder.toString();
	}

	@Override
	protected void cleanup() {
		// Removes the file this action created, if it exists.
		if (backupFile != null && backupFile.exists()) {
			backupFile.delete();
		}
	}

}
