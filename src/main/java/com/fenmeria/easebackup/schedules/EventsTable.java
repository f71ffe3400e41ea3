/*
 * Defines the events table, where each row is one step of a backup plan linked by plan_id, and
 * decodes its columns from a cursor. Enum-valued columns hold the enum's ordinal, so the getters
 * index values() with the stored integer, while extra_data holds a text argument whose meaning
 * depends on the event. createTable builds the full current schema; databases made at version 1
 * get the later columns through ScheduleDatabaseHelper's upgrade.
 */
package com.fenmeria.easebackup.schedules;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.fenmeria.easebackup.cloud.CloudProvider;

public class EventsTable {
		public static String getTableName() {
	    	return "events";
	    }
	
	    public static void createTable(SQLiteDatabase db) {
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("CREATE TABLE ").append(getTableName()).append(" (");
	    	sb.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY,");
	    	sb.append(Columns.PLAN_ID).append(" INTEGER,");
	    	sb.append(Columns.EVENT_OBJECT).append(" INTEGER,");
	    	sb.append(Columns.MODE).append(" INTEGER,");
	    	sb.append(Columns.EXTRA_DATA).append(" TEXT,");
	    	sb.append(Columns.ACTION).append(" INTEGER,");
	    	sb.append(Columns.POST_ACTION).append(" INTEGER,");
	    	sb.append(Columns.CLOUD_SERVICE).append(" INTEGER,");
	    	sb.append(Columns.PRECONDITION).append(" INTEGER,");
	    	sb.append(Columns.SHOW_NOTIFICATION).append(" INTEGER,");
	    	sb.append(Columns.NOTIFICATION_MESSAGE).append(" TEXT");
	    	sb.append(")");
	    	
	    	db.execSQL(sb.toString());
	    }
	    
	    
	    public static EventObject getEventObject(Cursor cursor) {
	    	int index = cursor.getColumnIndex(Columns.EVENT_OBJECT);
	    	int value = cursor.getInt(index);
	    	// Maps the stored ordinal back to its constant; a stored 1 gives
	    	// EventObject.values()[1], so reordering the enum changes what existing rows mean.
	    	return EventObject.values()[value];
	    }

	    public static BackupScope getMode(Cursor cursor) {
	    	int index = cursor.getColumnIndex(Columns.MODE);
	    	int mode = cursor.getInt(index);
	    	return BackupScope.values()[mode];
	    }
	    
	    
	    public static String getExtraData(Cursor cursor) {
	    	int extraIndex = cursor.getColumnIndex(Columns.EXTRA_DATA);
			return cursor.getString(extraIndex);	    	
	    }
	    
	    public static ActionType getAction(Cursor cursor) {
	    	int actionIndex = -1;
	    	// Reading the column can throw, for example when the cursor lacks it and the index is
	    	// -1; the method then returns null and the caller falls back to a default action.
	    	try {
	    		actionIndex = cursor.getInt(cursor.getColumnIndex(Columns.ACTION));
	    	} catch (Exception e) {
	    		return null;
	    	}
	    	return ActionType.values()[actionIndex];
	    }
	    
	    public static CloudProvider getCloudService(Cursor cursor) {
	    	int index = cursor.getColumnIndex(Columns.CLOUD_SERVICE);
	    	// The caller reads this only for cloud backup actions, and the stored ordinal is used
	    	// without a range check.
	    	return CloudProvider.values()[cursor.getInt(index)];
	    }
	    
	    public static int getPrecondition(Cursor cursor) {
	    	return  cursor.getInt(cursor.getColumnIndex(Columns.PRECONDITION));
	    }

		public static interface Columns {
			public static final String PLAN_ID = "plan_id";
			public static final String EVENT_OBJECT = "event_object";
			public static final String MODE = "mode";
			public static final String EXTRA_DATA = "extra_data";
			public static final String ACTION = "action";
			public static final String POST_ACTION = "post_action";
			public static final String PRECONDITION = "precondition";
			public static final String CLOUD_SERVICE = "cloud_service";
			public static final String SHOW_NOTIFICATION = "show_notification";
			public static final String NOTIFICATION_MESSAGE = "notification_message";
		}
}
