/*
 * Defines the plans table, one row per scheduled backup, and converts a BackupPlan into the
 * ContentValues written on insert and update. Time-of-day, day and reminder fields are stored as
 * given, the repeat type as its enum ordinal and the enabled flag as 1 or 0.
 */
package com.fenmeria.easebackup.schedules;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class PlansTable {
	
    public static String getTableName() {
    	return "plans";
    }

    public static void createTable(SQLiteDatabase db) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("CREATE TABLE ").append(getTableName()).append(" (");
    	sb.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY,");
    	// SQLite has no LONG type, so these columns get numeric affinity and still hold 64-bit
    	// integers.
    	sb.append(Columns.CREATE_TIME).append(" LONG,");
    	sb.append(Columns.HOUR_OF_DAY).append(" INTEGER,");
    	sb.append(Columns.MINUTE_OF_HOUR).append(" INTEGER,");
    	sb.append(Columns.DAY_OF_WEEK).append(" INTEGER,");
    	sb.append(Columns.DAY_OF_MONTH).append(" INTEGER,");
    	sb.append(Columns.REMINDERS).append(" LONG,");
    	sb.append(Columns.REPEAT).append(" INTEGER,");
    	sb.append(Columns.APP_BACKUP_MODE).append(" INTEGER,");
    	sb.append(Columns.ENABLED).append(" INTEGER");
		sb.append(")");
    	db.execSQL(sb.toString());
    }
    
	public static ContentValues toContentValues(BackupPlan plan) {
        ContentValues v = new ContentValues();
        v.put(Columns.CREATE_TIME, plan.launchTime);
        v.put(Columns.HOUR_OF_DAY, plan.hourOfDay);
        v.put(Columns.MINUTE_OF_HOUR, plan.minuteOfHour);
        v.put(Columns.DAY_OF_WEEK, plan.dayOfWeek);
        v.put(Columns.DAY_OF_MONTH, plan.dayOfMonth);
        v.put(Columns.REMINDERS, plan.reminders);
        v.put(Columns.REPEAT, plan.repeat.ordinal());
        v.put(Columns.APP_BACKUP_MODE, plan.getAppBackupMode());
        // Stored as 1 or 0 so getEnabledPlans can select rows with enabled=1.
        v.put(Columns.ENABLED, plan.isEnabled() ? 1 : 0);
        return v;
    }

    interface Columns {
        /**
         * The plan's launchTime is kept under the column name launch_time.
         */
        public static final String CREATE_TIME = "launch_time";
        /**
         * These names also appear literally in ScheduleDatabaseHelper's sort order, so renaming
         * them needs the same change there.
         */
        public static final String HOUR_OF_DAY = "hourOfDay";
        // Minutes in     hour
        public static final String MINUTE_OF_HOUR = "minuteOfHour";
        public static final String DAY_OF_WEEK = "dayOfWeek";
        public static final String DAY_OF_MONTH = "dayOfMonth";
        public static final String REMINDERS = "reminders";
        // Ordinal of the plan's ScheduleType
        public static final String REPEAT = "repeat";
		public static final String APP_BACKUP_MODE = "app_backup_mode";
        // Enabled or disabled Scheduled Backups
        public static final String ENABLED = "enabled";
    }
}
