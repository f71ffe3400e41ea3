/*
 * Stores backup plans in SQLite across three tables: plans holds schedule settings, events holds
 * each plan's steps keyed by plan_id, and apps caches application name and icon per package.
 * Writes open a transaction on the writable database, save the plan row with
 * PlansTable.toContentValues and then its events, so insertPlan, updatePlan and deletePlan keep
 * events tied to the plan's row id. Reads go through queryPlans, which builds each BackupPlan from
 * its row and attaches events rebuilt by loadEvents through EventBuilder and EventFactory, joining
 * app names from the apps table. SQLiteExceptions raised inside the public methods' try blocks are
 * printed and turned into -1, false or null results.
 */
package com.fenmeria.easebackup.schedules;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.schedules.Event.SingleAppBackupEvent;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This database saves the backup plans
 *
 */
public class ScheduleDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "schedules.db";
	/**
	 * Raising the version makes SQLiteOpenHelper call onUpgrade on existing databases when they
	 * are next opened.
	 */
	private static final int DATABASE_VERSION = 2;

	private Context context;

	public ScheduleDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// An SQLiteException is only printed, so if one table fails, it and any table after it are
		// left uncreated while opening carries on.
		try {
			PlansTable.createTable(db);
			EventsTable.createTable(db);
			AppsTable.createTable(db);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every upgrade whose target is version 2 or later adds the event columns.
		if (newVersion > 1) {
			addEventColumns(db);
		}
	}

	private void addEventColumns(SQLiteDatabase db) {
		// Running the six ALTERs in one transaction means an exception rolls all of them back; the
		// failure is sent to EasyTracker as a stack trace rather than thrown.
		db.beginTransaction();
		try {
			db.execSQL("ALTER TABLE " + EventsTable.getTableName() + " ADD COLUMN action INTEGER");
			db.execSQL("ALTER TABLE " + EventsTable.getTableName() + " ADD COLUMN post_action INTEGER");
			db.execSQL("ALTER TABLE " + EventsTable.getTableName() + " ADD COLUMN precondition INTEGER");
			db.execSQL("ALTER TABLE " + EventsTable.getTableName() + " ADD COLUMN cloud_service INTEGER");
			db.execSQL("ALTER TABLE " + EventsTable.getTableName() + " ADD COLUMN show_notification INTEGER");
			db.execSQL("ALTER TABLE " + EventsTable.getTableName() + " ADD COLUMN notification_message TEXT");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			final String stackTrace = SystemUtils.stackTraceToString(e);
			EasyTracker.getTracker().sendEvent("Database Upgrade", "Exception", stackTrace, null);
		} finally {
			db.endTransaction();
		}
	}

	public long insertPlan(BackupPlan plan) {
		long rowId = -1;
		try {
			SQLiteDatabase db = getWritableDatabase();
			// The plan row and its events commit together at endTransaction; an exception escaping
			// before setTransactionSuccessful rolls back both.
			db.beginTransaction();
			try {
				ContentValues values = PlansTable.toContentValues(plan);
				rowId = db.insert(PlansTable.getTableName(), null, values);
				// insert returns -1 on failure, so events are written only under a real row id,
				// which becomes their plan_id.
				if (rowId >= 0) {
					insertEvents(db, rowId, plan);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return rowId;
	}

	private void insertEvents(SQLiteDatabase db, long planId, BackupPlan plan) {
		List<Event> events = plan.getEvents();
		if (SystemUtils.isCollectionEmpty(events)) {
			return;
		}

		for (Event event : events) {
			// Apps are cached by package name: an app row is added only when getAppName returns no
			// name for the package, so a package already cached with a name is not added again.
			if (event instanceof SingleAppBackupEvent) {
				String appName = getAppName(((SingleAppBackupEvent) event).getPackageName());
				if (TextUtils.isEmpty(appName)) {
					ContentValues values = ((SingleAppBackupEvent) event).toAppContentValues();
					db.insert(AppsTable.getTableName(), null, values);
				}
			}
			ContentValues values = event.toContentValues();
			values.put(EventsTable.Columns.PLAN_ID, planId);
			db.insert(EventsTable.getTableName(), null, values);
		}
	}

	public boolean updatePlan(int planId, BackupPlan plan) {
		boolean updated = false;
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues values = PlansTable.toContentValues(plan);
				int affectedRows = db.update(PlansTable.getTableName(), values, BaseColumns._ID + "=?", new String[] { Integer.toString(planId) });
				updated = affectedRows > 0;
				// Events are replaced wholesale: when the plan row exists, its old events are
				// deleted and the plan's current list is inserted, all in the same transaction.
				if (updated) {
					deleteEvents(db, planId);
					insertEvents(db, planId, plan);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return updated;
	}

	public boolean deletePlan(int planId) {
		boolean deleted = false;
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				int affectedRows = db.delete(PlansTable.getTableName(), BaseColumns._ID + "=?", new String[] { Integer.toString(planId) });
				deleted = affectedRows > 0;
				// The plan's events are deleted even when no plan row matched; the return value
				// reflects only the plans table.
				this.deleteEvents(db, planId);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return deleted;
	}

	private boolean deleteEvents(SQLiteDatabase db, int planId) {
		int countDeleted = db.delete(EventsTable.getTableName(), EventsTable.Columns.PLAN_ID + "=?", new String[] { Integer.toString(planId) });
		return countDeleted > 0;
	}

	/**
	 * Returns the name from the first apps row matching the package, or null when there is none or
	 * the query throws; insertEvents uses a null or empty result to decide whether to cache the
	 * app.
	 */
	public String getAppName(String packageName) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			Cursor c = db.query(AppsTable.getTableName(), new String[] { AppsTable.Columns.APP_NAME }, AppsTable.Columns.PACKAGE + "=?", new String[] { packageName }, null, null, null);
			if (c != null) {
				try {
					if (c.getCount() > 0) {
						if (c.moveToFirst()) {
							return c.getString(0);
						}
					}
				} finally {
					c.close();
				}
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rebuilds a plan's events from their rows, returning null rather than an empty list when the
	 * plan has none.
	 */
	private Collection<Event> loadEvents(SQLiteDatabase db, int planId) {
		Collection<Event> events = null;
		Cursor eventCursor = queryEvents(db, planId);
		if (eventCursor == null) {
			return events;
		}

		try {
			if (eventCursor.getCount() < 1) {
				return events;
			}

			if (!eventCursor.moveToFirst()) {
				return  events;
			}

			events = new ArrayList<Event>();
			do {
				final EventBuilder eventBuilder = new EventBuilder();
				final EventObject eventObject = EventsTable.getEventObject(eventCursor);
				final BackupScope mode = EventsTable.getMode(eventCursor);
				ActionType action = EventsTable.getAction(eventCursor);
				// Rows whose action column cannot be read default to a local backup.
				if (action == null) {
					action = ActionType.LOCAL_BACKUP;
				}
				eventBuilder.setActionType(action).setScope(mode).setEventObject(eventObject);

				if (action == ActionType.CLOUD_BACKUP) {
					eventBuilder.setCloudProvider(EventsTable.getCloudService(eventCursor));
				}


				// extra_data holds a package name for single-app events and a DataType ordinal as
				// decimal text for single user-data events; for example "2" gives
				// DataType.values()[2], while null text also throws NumberFormatException and
				// leaves the type null.
				String packageName = null;
				if (mode == BackupScope.SINGLE) {
					if (eventObject == EventObject.APP) {
						int index = eventCursor.getColumnIndex(EventsTable.Columns.EXTRA_DATA);
						packageName = eventCursor.getString(index);
						eventBuilder.setPackageName(packageName);
					} else if (eventObject == EventObject.USER_DATA) {
						final String extraData = EventsTable.getExtraData(eventCursor);
						DataType dataType = null;
						int idx = -1;
						try {
							idx = Integer.parseInt(extraData);
						} catch (NumberFormatException e) {} finally {	
							// An unparsable value leaves dataType null.
							dataType = (idx >= 0 ? DataType.values()[idx] : null);
						}
						eventBuilder.setDataType(dataType);				
					}
				}

				Event event = EventFactory.create(eventBuilder.build());

				// App events take their name from the apps table; if no apps row matches the
				// package, continue skips the event so it is never added, and the finally block
				// still closes the app cursor.
				if (event instanceof SingleAppBackupEvent) {
					Cursor cursor = queryAppInfo(db, packageName);
					if (cursor != null) {
						try {
							if (cursor.getCount() >= 0 && cursor.moveToFirst()) {
								String appName = AppsTable.getAppName(cursor);
								((SingleAppBackupEvent) event).setAppName(appName);
							} else {
								continue;
							}
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					} else {
						continue;
					}
				}
				event.setPrecondition(EventsTable.getPrecondition(eventCursor));
				events.add(event);
			} while (eventCursor.moveToNext());

		} finally {
			eventCursor.close();
		}
		return events;
	}

	private Cursor queryEvents(SQLiteDatabase db, int planId) {
		return db.query(EventsTable.getTableName(), EventsColumns.projection, EventsTable.Columns.PLAN_ID + "=?", new String[] { Integer.toString(planId) }, null, null, null);
	}

	private Cursor queryAppInfo(SQLiteDatabase db, String packageName) {
		return db.query(AppsTable.getTableName(), AppsColumns.projection, AppsTable.Columns.PACKAGE + "=?", new String[] { packageName }, null, null, null);
	}

	/**
	 * query database to get enabled plans
	 * 
	 * @return the list of plans, if not found any, return null.
	 */
	public List<BackupPlan> getEnabledPlans() {
		// The literal enabled=1 matches the 1 written by PlansTable.toContentValues; rows are
		// ordered by hour, then minute, both ascending.
		return queryPlans(PlansColumns.projection, PlansTable.Columns.ENABLED + "=" + 1, null, "hourOfDay, minuteOfHour ASC");
	}

	/**
	 * query all plans.
	 */
	public List<BackupPlan> getAllPlans() {
		return queryPlans(PlansColumns.projection, null, null, "hourOfDay, minuteOfHour ASC");
	}

	/**
	 * Runs the plan query and, for each row, builds a BackupPlan and loads its events with a
	 * second query on the same database while the plan cursor is still open.
	 */
	private List<BackupPlan> queryPlans(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = getWritableDatabase();
		List<BackupPlan> list = null;
		try {
			Cursor cursor = db.query(PlansTable.getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
			if (cursor == null) {
				return list;
			}
			list = new ArrayList<BackupPlan>();
			try {
				// An empty result returns null rather than the empty list just created, as does a
				// caught SQLiteException.
				if (cursor.getCount() < 1) {
					return null;
				}

				if (!cursor.moveToFirst()) {
					return null;
				}

				do {
					BackupPlan plan = new BackupPlan(cursor);
					list.add(plan);
					plan.setEvents(loadEvents(db, plan.getId()));
					plan.setAppBackupMode(plan.getAppBackupMode());
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}
}
