/*
 * Backs up the device call log into an XML file under the directory passed as "backup_path".
 * execute queries all calls newest first and checks the cursor. writeCallLogs then writes a Call
 * root holding one element per row, each built by CallLogEntry from the cursor. A write failure is
 * reported through the shared result field. On success execute builds a CallLogHistory that
 * records the file and count, and cleanup later deletes that history's files. Cancellation is
 * polled per row, and a cancelled run deletes the partial file.
 */
package com.fenmeria.easebackup.action;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.format.DateFormat;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.CallLogEntry;
import com.fenmeria.easebackup.history.CallLogHistory;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class CallLogBackupAction extends BundleAction {

	private CallLogHistory history;

	private File backupDir;

	private File backupFile;

	private ActionResult result;

	private Progress progress;

	private int totalCount;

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

		// The first progress update, at zero, goes out before the query; writeCallLogs sets the
		// maximum once the row count is known.
		progress = new Progress(2).setProgress(0)
				.setMessage(context.getString(R.string.msg_backuping));
		// Publish backup progress
		publishProgress(progress);

		// Query call log
		Cursor cursor = queryCallLog(context);
		// The finally closes the cursor on every path, including the early returns below.
		try {

			// No call log to backup
			if (cursor == null || cursor.getCount() < 1) {
				return new HistoryActionResultBuilder(context)
						.setResultCode(ResultCode.EXCEPTION_OCCURRED)
						.setTitleRes(R.string.backup_action_failed)
						.setMessageRes(R.string.call_log_unavaliable).build();
			}

			// Something must wrong, cursor cannot move to first
			if (!cursor.moveToFirst()) {
				return new HistoryActionResultBuilder(context)
						.setResultCode(ResultCode.EXCEPTION_OCCURRED)
						.setTitleRes(R.string.backup_action_failed)
						.setMessageRes(R.string.unknown_exception).build();
			}

			// Counted only after the cursor is known to be non-empty and placed on its first row,
			// which the do-while in writeCallLogs requires.
			totalCount = cursor.getCount();

			writeCallLogs(context, cursor);
		} finally {
			// The query cursor might be null
			if (cursor != null) {
				cursor.close();
			}
		}

		// Cancellation is checked before the write result, so a cancelled run reports cancelled
		// and removes its partial file even if writing also failed.
		if (isCancelled()) {
			// If the action was cancelled before completion, the when backup
			// file may only be half complete, so delete it!
			if (backupFile != null && backupFile.exists()) {
				backupFile.delete();
			}
			return new HistoryActionResultBuilder(context).setResultCode(
					ResultCode.CANCELLED).setTitleRes(
					R.string.action_cancelled).build();
		}

		// Writing the backup file failed
		if (result != null) {
			return result;
		}

		// All is done
		history = new CallLogHistory(context);
		// history is assigned only on this success path, so cleanup deletes files only after a
		// completed backup.
		history.setItemCount(totalCount);
		history.addBackupFile(backupFile);

		result = new HistoryActionResultBuilder(context).setResultCode(
				ResultCode.FINISHED).setTitleRes(
				R.string.backup_action_finished).setMessage(
				context.getString(R.string.call_log_backup_result, totalCount))
				.setIconRes(totalCount).setActionRes(totalCount).setHistory(
						history).build();
		return result;
	}

	private void writeCallLogs(Context context, Cursor cursor) {
		// The backup file
		backupFile = new File(backupDir, buildFileName());

		XMLWriter writer = null;

		// Create XML writer
		try {
			// On failure, result is set and the early return leaves execute to report it without
			// creating a history.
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
				// <?xml... >
				writer.startDocument();
				// <Call
				Element callLogTag = DocumentHelper.createElement("Call");
				callLogTag.addAttribute("count", Integer
						.toString(totalCount));
				writer.writeOpen(callLogTag);

				// Loop through cursor
				int count = 0;
				progress.setMax(totalCount);
				do {
					// If the action was cancelled, quit!
					if (isCancelled()) {
						break;
					}
					// <Log
					writeCallLog(context, writer, cursor);
					// Publish progress every 10 call log
					if (++count % 10 == 0) {
						// Because count is incremented first, 25 logs publish progress at 10 and
						// 20, and the last 5 rows publish nothing.
						progress.setProgress(count);
						publishProgress(progress);
					}
				} while (cursor.moveToNext());
				// </Call>
				writer.writeClose(callLogTag);
				writer.endDocument();
			} finally {
				// Closed whether the loop finishes, breaks or throws.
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

	private void writeCallLog(Context context, XMLWriter writer, Cursor cursor)
			throws IOException {
		CallLogEntry entry = new CallLogEntry(cursor);
		writer.write(entry.toElement());
	}

	private Cursor queryCallLog(Context context) {
		// Sorted by date descending, so the file lists the newest calls first; a null context
		// yields a null cursor, which execute reports as no call log.
		return context != null ? context.getContentResolver().query(
				CallLog.Calls.CONTENT_URI, CallLogEntry.PROJECTION, null, null,
				"date DESC") : null;
	}

	/**
	 * Creates a new file name basing on the current time "yyyyMMddkkmmss"
	 */
	private String buildFileName() {
		Date now = new Date();
		StringBuilder builder = new StringBuilder();
		builder.append("call_");
		// Same 14-digit time stamp as the bookmark backup name, with a call_ prefix.
		builder.append(DateFormat.format("yyyyMMddkkmmss", now));
		builder.append(".dat");
		return builder.toString();
	}

	@Override
	protected void cleanup() {
		if (history != null) {
			history.deleteFiles();
		}
	}

}
