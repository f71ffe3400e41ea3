/*
 * Lists the plans table columns that getEnabledPlans and getAllPlans request; each row returned is
 * turned into a BackupPlan.
 */
package com.fenmeria.easebackup.schedules;

import android.provider.BaseColumns;

/*
 * the Columns of backup plan table.
 * */
public class PlansColumns implements BaseColumns {
    /**
     * A new plans column must be listed here too, or the plan queries will not return it.
     */
    public static final String[] projection = new String[] {
    	BaseColumns._ID,
    	PlansTable.Columns.CREATE_TIME,
    	PlansTable.Columns.HOUR_OF_DAY,
    	PlansTable.Columns.MINUTE_OF_HOUR,
    	PlansTable.Columns.DAY_OF_WEEK,
    	PlansTable.Columns.DAY_OF_MONTH,
    	PlansTable.Columns.REMINDERS,
    	PlansTable.Columns.REPEAT,
    	PlansTable.Columns.APP_BACKUP_MODE,
    	PlansTable.Columns.ENABLED
    };
}
