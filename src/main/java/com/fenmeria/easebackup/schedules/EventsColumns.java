/*
 * Names the events table columns that queryEvents reads for one plan, including those added by the
 * version 2 upgrade.
 */
package com.fenmeria.easebackup.schedules;

import android.provider.BaseColumns;

public class EventsColumns implements BaseColumns {
		/**
		 * Readers find each column by name, so this order need not match the table's own column
		 * order.
		 */
		public static final String[] projection = new String[] {
				BaseColumns._ID,
				EventsTable.Columns.PLAN_ID,
				EventsTable.Columns.EVENT_OBJECT,
				EventsTable.Columns.MODE,
				EventsTable.Columns.EXTRA_DATA,
				EventsTable.Columns.ACTION,
				EventsTable.Columns.POST_ACTION,
				EventsTable.Columns.PRECONDITION,
				EventsTable.Columns.CLOUD_SERVICE,
				EventsTable.Columns.SHOW_NOTIFICATION,
				EventsTable.Columns.NOTIFICATION_MESSAGE
		};
}
