/*
 * Parses a call-log backup with dom4j's event-driven SAXReader and inserts each entry into the
 * call log provider. restoreFrom registers this object for the Call root and for each Log element.
 * onStart reads the expected count from the root and polls cancellation. onEnd turns each finished
 * Log into a CallLogEntry, skips exact duplicates found by callLogExists and inserts the rest. The
 * counters updated in those callbacks feed the result built after parsing ends.
 */
package com.fenmeria.easebackup.action;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.CallLogEntry;
import com.fenmeria.easebackup.util.EncodedStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class CallLogRestoreHandler implements ElementHandler {

	final CallLogRestoreAction action;

	private Context context;

	private ActionResult result;

	/**
	 * Each Log element increments exactly one of insertedCount, skippedCount and failedCount,
	 * unless the insert itself throws.
	 */
	private int insertedCount;

	private int skippedCount;

	private int failedCount;

	private int expectedCount;

	private ContentResolver resolver;

	private SAXReader reader;

	private Progress progress;

	/**
	 * Used as the progress value before being incremented, so the first Log reports 0.
	 */
	private int processedIndex;

	public CallLogRestoreHandler(CallLogRestoreAction action, Context context) {
		this.action = action;
		this.context = context;
		this.resolver = context.getContentResolver();
	}

	public ActionResult restoreFrom(File backupFile) {
		// Counters are reset here, so each call to restoreFrom counts from zero.
		insertedCount = 0;
		skippedCount = 0;
		failedCount = 0;
		expectedCount = 0;

		progress = new Progress(2);

		// Initialize SAXReader
		reader = new SAXReader();
		// Never resolve external entities of the backup file
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Any external entity resolves to empty text, so the parser never opens a
				// referenced file or URL while reading the backup.
				return new InputSource(new StringReader(""));
			}
		});
		reader.addHandler("/Call", this);
		reader.addHandler("/Call/Log", this);

		try {
			// The IOException is wrapped so that read and parse errors reach one catch and are
			// both reported as data corruption.
			try {
				FileInputStream in = new FileInputStream(backupFile);
				try {
					// The handlers run inside this read call, so all inserting and counting is
					// done before it returns; the stream is closed even when parsing fails.
					reader.read(EncodedStreams.decodeStream(in));
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// Wrap as DocumentException
				throw new DocumentException(e.getMessage(), e);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			result = new ActionResultBuilder(context).setResultCode(
					ResultCode.EXCEPTION_OCCURRED).setTitleRes(
					R.string.restore_action_failed).setMessageRes(
					R.string.data_corruption).build();
		}

		// result is still null only when parsing finished with no error and no cancellation.
		if (result == null) {
			result = new ActionResultBuilder(context).setResultCode(
					ResultCode.FINISHED)
					.setMessage(
							context.getString(R.string.call_log_restore_result,
									insertedCount, skippedCount, failedCount))
					.setIconRes(expectedCount).setActionRes(insertedCount)
					.setHintRes(skippedCount).build();
		}

		return result;
	}

	@Override
	public void onStart(ElementPath currentPath) {

		String path = currentPath.getPath();
		Element current = currentPath.getCurrent();
		if (TextUtils.equals(path, "/Call")) {
			String countString = current.attributeValue("count");
			try {
				// A missing or non-numeric count leaves expectedCount at 0, because parseInt
				// throws NumberFormatException for null too.
				expectedCount = Integer.parseInt(countString);
			} catch (NumberFormatException e) {
				// Just ignore!
			}
		}

		// If the action was cancelled before complete parsing, we need to
		// detach element handlers and wrap a result.
		if (action.isCancelled()) {
			// With both handlers removed, later Log elements no longer reach onEnd, so nothing
			// more is inserted. The reader still reads to the end of the file, and the cancelled
			// result set here is the one returned.
			reader.removeHandler("/Call");
			reader.removeHandler("/Call/Log");
			result = new ActionResultBuilder(context).setResultCode(
					ResultCode.CANCELLED).setTitleRes(
					R.string.action_cancelled).build();
		}
	}

	@Override
	public void onEnd(ElementPath currentPath) {
		String path = currentPath.getPath();
		// current is detached at the end of every call, so each Log leaves the tree once handled
		// and memory does not grow with file size.
		Element current = currentPath.getCurrent();
		if (TextUtils.equals(path, "/Call/Log")) {
			// Progress is published for every Log, with the maximum taken from the root's count
			// attribute.
			action.publishProgress(progress.setProgress(processedIndex++)
					.setMax(expectedCount).setMessage(
							context.getString(R.string.inserting_call_log)));
			CallLogEntry entry = new CallLogEntry(current);
			if (!callLogExists(entry)) {
				insertCallLog(entry);
			} else {
				skippedCount++;
			}
		}
		// Detach current element to save memory.
		// If the backup file is big.
		current.detach();
	}

	private void insertCallLog(CallLogEntry entry) {

		// Wrap entry into ContentValues
		ContentValues values = entry.toContentValues();
		// Insert into system
		Uri uri = resolver.insert(CallLog.Calls.CONTENT_URI, values);
		// Only a non-null uri counts as inserted; a null uri counts as failed.
		if (uri != null) {
			insertedCount++;
		} else {
			failedCount++;
		}
	}

	private boolean callLogExists(CallLogEntry entry) {
		String selection = CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.NUMBER
				+ "=? AND " + CallLog.Calls.DATE + "=? AND "
				+ CallLog.Calls.DURATION + "=?";

		// Values are matched as strings: for example, type 1, date 1000 and duration 30 become
		// "1", "1000" and "30". Only a row equal in all four columns counts as a duplicate.
		String[] selectionArgs = new String[] { Integer.toString(entry.type), entry.number,
				Long.toString(entry.date), Long.toString(entry.duration)};

		Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls._ID, },
				selection, selectionArgs, null);
		try {
			// A null cursor counts as not found, so the entry is inserted.
			return cursor != null && cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
