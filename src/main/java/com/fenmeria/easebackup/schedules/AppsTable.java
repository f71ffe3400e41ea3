/*
 * Defines the apps table, which caches one application's display name and icon per package, and
 * reads the name back from a cursor.
 */
package com.fenmeria.easebackup.schedules;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class AppsTable {
    public static String getTableName() {
    	return "apps";
    }

    /**
     * Builds and runs the CREATE TABLE statement; _ID becomes SQLite's integer row key, and the
     * icon is stored as raw bytes in a BLOB column.
     */
    public static void createTable(SQLiteDatabase db) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("CREATE TABLE ").append(getTableName()).append(" (");
    	sb.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY,");
    	sb.append(Columns.PACKAGE).append(" TEXT,");
    	sb.append(Columns.APP_NAME).append(" TEXT,");
    	sb.append(Columns.APP_ICON).append(" BLOB");
    	sb.append(")");
    	db.execSQL(sb.toString());
    }

    public static String getAppName(Cursor cursor) {
    	// The cursor must include the app_name column and already be positioned on a row.
    	int appNameIndex = cursor.getColumnIndex(Columns.APP_NAME);
    	return cursor.getString(appNameIndex);
    }

    public static interface Columns {
		public static final String APP_NAME = "app_name";
		public static final String PACKAGE = "package";
		public static final String APP_ICON = "app_icon";
	}
}
