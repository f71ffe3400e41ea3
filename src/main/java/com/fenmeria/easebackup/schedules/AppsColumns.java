/*
 * Lists, in read order, the apps table columns that queryAppInfo requests: row id, package, app
 * name and icon.
 */
package com.fenmeria.easebackup.schedules;

import android.provider.BaseColumns;

public class AppsColumns implements BaseColumns {
	public static final String[] projection = new String[] {
			BaseColumns._ID,
			AppsTable.Columns.PACKAGE,
			AppsTable.Columns.APP_NAME,
			AppsTable.Columns.APP_ICON
			
	};
}
