package com.fenmeria.easebackup.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.Browser;
import android.util.Base64;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * One browser bookmark. Backups store it as a Bookmark element with the attributes title, url,
 * created, date, visits, and the images favicon, thumbnail and touchIcon as base64; folder, when
 * present, is the folder path with backslash-separated names.
 */
public class BookmarkEntry {

	String title;

	String url;

	long created;

	long date;

	int visits;

	byte[] favicon;

	byte[] thumbnail;

	byte[] touchIcon;

	private String folderPath;

	/** Use BookmarkEntryBuilder. */
	BookmarkEntry() {
	}

	public BookmarkEntry(Element element) {
		title = element.attributeValue("title");
		url = element.attributeValue("url");
		created = Long.parseLong(element.attributeValue("created"));
		date = Long.parseLong(element.attributeValue("date"));
		visits = Integer.parseInt(element.attributeValue("visits"));
		favicon = decode(element.attributeValue("favicon"));
		thumbnail = decode(element.attributeValue("thumbnail"));
		touchIcon = decode(element.attributeValue("touchIcon"));
		folderPath = element.attributeValue("folder");
	}

	/**
	 * Whether the device's bookmarks table has a folder column, so folders can be saved.
	 */
	public static boolean isFolderSyncEnabled(Context context) {
		return hasBookmarkColumn(context, "folder");
	}

	public static boolean isThumbnailSyncEnabled(Context context) {
		return hasBookmarkColumn(context, "thumbnail");
	}

	public static boolean isTouchIconSyncEnabled(Context context) {
		return hasBookmarkColumn(context, "touch_icon");
	}

	private static boolean hasBookmarkColumn(Context context, String column) {
		// No row matches; only the column names are read.
		Cursor cursor = context.getContentResolver().query(Browser.BOOKMARKS_URI, null,
				BaseColumns._ID + "<0", null, null);
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.getColumnIndex(column) >= 0;
		} finally {
			cursor.close();
		}
	}

	private static byte[] decode(String base64) {
		return base64 != null ? Base64.decode(base64, Base64.NO_WRAP) : null;
	}

	private static String encode(byte[] data) {
		return data != null ? Base64.encodeToString(data, Base64.NO_WRAP) : null;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public byte[] getTouchIcon() {
		return touchIcon;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public Element toElement() {
		Element element = DocumentHelper.createElement("Bookmark");
		element.addAttribute("title", title);
		element.addAttribute("url", url);
		element.addAttribute("created", Long.toString(created));
		element.addAttribute("date", Long.toString(date));
		element.addAttribute("visits", Integer.toString(visits));
		element.addAttribute("favicon", encode(favicon));
		element.addAttribute("thumbnail", encode(thumbnail));
		element.addAttribute("touchIcon", encode(touchIcon));
		element.addAttribute("folder", folderPath);
		return element;
	}

	/**
	 * The values of a new bookmark row; the thumbnail, touch icon and folder are left to the
	 * caller.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(Browser.BookmarkColumns.TITLE, title);
		values.put(Browser.BookmarkColumns.URL, url);
		values.put(Browser.BookmarkColumns.CREATED, created);
		values.put(Browser.BookmarkColumns.DATE, date);
		values.put(Browser.BookmarkColumns.VISITS, visits);
		values.put(Browser.BookmarkColumns.FAVICON, favicon);
		values.put(Browser.BookmarkColumns.BOOKMARK, 1);
		return values;
	}
}
