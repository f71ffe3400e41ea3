package com.fenmeria.easebackup.action;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.Browser;
import android.text.TextUtils;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.BookmarkEntry;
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

/**
 * Streams the backup XML and inserts each Bookmark element as it closes, so the whole document is
 * never held in memory. Counts restored, skipped and failed entries for the result message.
 */
class BookmarkRestoreHandler implements ElementHandler {

	final BookmarkRestoreAction action;

	private Context context;

	private ActionResult result;

	private ContentResolver resolver;

	private int restoredCount;

	private int skippedCount;

	private int failedCount;

	private int expectedCount;

	private SAXReader reader;
	
	private Progress progress;
	
	public BookmarkRestoreHandler(BookmarkRestoreAction action, Context context) {
		this.action = action;
		this.context = context;
		this.resolver = context.getContentResolver();

		this.restoredCount = 0;
		this.skippedCount = 0;
		this.failedCount = 0;
		this.expectedCount = 0;
	}

	/**
	 * Restore bookmarks from the given file.
	 */
	public ActionResult restoreFrom(File backupFile) {
		// Initialize SAXReader
		reader = new SAXReader();
		// Never resolve external entities of the backup file
		reader.setEntityResolver(new EntityResolver() {
			// Every external entity resolves to empty input, so a DOCTYPE in the file cannot make
			// the parser read other files or the network.
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		// Both paths go to this one handler; onStart and onEnd tell them apart by path.
		reader.addHandler("/Bookmarks", this);
		reader.addHandler("/Bookmarks/Bookmark", this);

		progress = new Progress(2);
		try {
			try {
				// An IOException from opening or decoding is rethrown as DocumentException, so
				// both report data_corruption.
				FileInputStream in = new FileInputStream(backupFile);
				try {
					reader.read(EncodedStreams.decodeStream(in));
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// Wrap as DocumentException
				throw new DocumentException(e.getMessage(),e);
			}
		} catch(DocumentException e){
			e.printStackTrace();
			// Failed action result
			result = new ActionResultBuilder(context)
					.setResultCode(ResultCode.EXCEPTION_OCCURRED)
					.setTitleRes(R.string.restore_action_failed)
					.setMessageRes(R.string.data_corruption).build();
		}
		
		// result is already set if parsing failed or onStart saw a cancel; only otherwise are the
		// counts reported.
		if(result == null){
			// Prepare action result
			result = new ActionResultBuilder(context).setResultCode(
					ResultCode.FINISHED).setMessage(
					context.getString(R.string.bookmark_restore_result,
							restoredCount, skippedCount, failedCount))
					.setActionRes(restoredCount)
					.setHintRes(skippedCount).build();
		}
		
		return result;
	}

	@Override
	public void onStart(ElementPath currentPath) {
		String path = currentPath.getPath();
		Element current = currentPath.getCurrent();
		if (TextUtils.equals(path, "/Bookmarks")) {
			String countString = current
					.attributeValue("count");
			try {
				// A missing or non-numeric count leaves expectedCount at 0, which only affects the
				// progress max.
				expectedCount = Integer.parseInt(countString);
			} catch (NumberFormatException e) {
				// Just ignore!
			}
			progress.setMax(expectedCount);
		}

		// If the action was cancelled before complete parsing, we need to
		// detach element handlers and wrap a result.
		if (action.isCancelled()) {
			reader.removeHandler("/Bookmarks");
			reader.removeHandler("/Bookmarks/Bookmark");
			result = new ActionResultBuilder(context).setResultCode(
					ResultCode.CANCELLED).setTitleRes(
					R.string.action_cancelled).build();
		}
	}

	@Override
	public void onEnd(ElementPath currentPath) {
		String path = currentPath.getPath();
		Element current = currentPath.getCurrent();
		if (TextUtils.equals(path, "/Bookmarks/Bookmark")) {
			// The entry is built before detach because it reads from the element.
			BookmarkEntry entry = new BookmarkEntry(current);
			// Detach current element when you done.
			// And then I can save same memory some time if the backup file is
			// big
			current.detach();
			// If the bookmark is already exists in the system, just skip it
			if (action.bookmarkExists(context, entry)) {
				skippedCount++;
				return;
			}
			try {
				insertBookmark(entry);
				// insertBookmark has already incremented restoredCount, so progress is published
				// after every tenth successful insert.
				if (restoredCount % 10 == 0) {
					action.publishProgress(progress.setProgress(restoredCount));
				}
			} catch (Exception e) {
				failedCount++;
			}
		}
	}

	/**
	 * Insert a single bookmark into the system.
	 */
	private void insertBookmark(BookmarkEntry entry) throws Exception {
		// Wrap bookmark into ContentValues
		ContentValues values = entry.toContentValues();
		if(action.syncThumbnails){
			values.put("thumbnail", entry.getThumbnail());
		}
		if(action.syncTouchIcons){
			values.put("touch_icon", entry.getTouchIcon());
		}
		// A folder is set only when folder sync is on and the entry has a path. A negative id
		// leaves the folder column out.
		if(action.syncFolders && !TextUtils.isEmpty(entry.getFolderPath())){
			long folderId = findFolderId(entry);
			if(folderId >= 0){
				values.put("folder", folderId);
			}
		}
		
		// Insert into system
		try {
			// a null uri: the provider did not take the bookmark
			if (resolver.insert(Browser.BOOKMARKS_URI, values) == null) {
				throw new Exception("Bookmark not inserted");
			}
			restoredCount++;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Resolves the path one name at a time, each under the previous folder's id, starting from 0.
	 * Returns 0 as soon as any name cannot be resolved.
	 */
	private long findFolderId(BookmarkEntry entry){
		long targetFolderId = 0;
		
		// Folder names are separated by backslashes
		String[] names = entry.getFolderPath().split("\\\\");
		for(String name : names){
			long folderId = resolveFolder(name, targetFolderId);
			if(folderId < 0){
				// The folder could not be resolved
				return 0;
			} else {
				targetFolderId = folderId;
			}
		}
		
		return targetFolderId;
	}
	
	private long resolveFolder(String name, long parentId){
		// No folder can be resolved
		return -1;
	}
}
