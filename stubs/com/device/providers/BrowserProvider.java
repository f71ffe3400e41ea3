/*
 * Stand-in for the device's browser provider (authority browser), which Robolectric lacks: the
 * bookmarks table of Browser.BOOKMARKS_URI with the BookmarkColumns the app reads and writes.
 */
package com.device.providers;

public class BrowserProvider extends SQLiteProvider {

    public BrowserProvider() {
        super("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, title TEXT, url TEXT, created INTEGER, date INTEGER,"
                + " visits INTEGER, favicon BLOB, bookmark INTEGER)");
    }
}
