package com.fenmeria.easebackup.schedules;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.fenmeria.easebackup.cloud.CloudProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One backup plan: when it runs (launchTime, then by repeat at hourOfDay:minuteOfHour), how long
 * before it the notice comes (reminders, in ms; 0 for none) and its events. A plan that has never
 * been stored has a negative id. It travels in the alarms' intents, so it is Parcelable.
 */
public class BackupPlan implements Parcelable {

    public static final Parcelable.Creator<BackupPlan> CREATOR = new Parcelable.Creator<BackupPlan>() {

        @Override
        public BackupPlan createFromParcel(Parcel source) {
            return new BackupPlan(source);
        }

        @Override
        public BackupPlan[] newArray(int size) {
            return new BackupPlan[size];
        }
    };

    long launchTime;
    int hourOfDay;
    int minuteOfHour;
    /**
     * Calendar.DAY_OF_WEEK, 1 (Sunday) to 7 (Saturday).
     */
    int dayOfWeek;
    int dayOfMonth;
    ScheduleType repeat = ScheduleType.ONE_OFF;
    long reminders;

    private int id = -1;
    /**
     * null while the plan has no event.
     */
    private List<Event> events;
    private int appBackupMode;
    private boolean enabled;

    public BackupPlan() {
    }

    /**
     * Reads a plans row of PlansColumns.projection; the events are set apart.
     */
    public BackupPlan(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        launchTime = cursor.getLong(cursor.getColumnIndex(PlansTable.Columns.CREATE_TIME));
        hourOfDay = cursor.getInt(cursor.getColumnIndex(PlansTable.Columns.HOUR_OF_DAY));
        minuteOfHour = cursor.getInt(cursor.getColumnIndex(PlansTable.Columns.MINUTE_OF_HOUR));
        dayOfWeek = cursor.getInt(cursor.getColumnIndex(PlansTable.Columns.DAY_OF_WEEK));
        dayOfMonth = cursor.getInt(cursor.getColumnIndex(PlansTable.Columns.DAY_OF_MONTH));
        reminders = cursor.getLong(cursor.getColumnIndex(PlansTable.Columns.REMINDERS));
        repeat = ScheduleType.values()[cursor.getInt(cursor.getColumnIndex(PlansTable.Columns.REPEAT))];
        appBackupMode = cursor.getInt(cursor.getColumnIndex(PlansTable.Columns.APP_BACKUP_MODE));
        enabled = cursor.getInt(cursor.getColumnIndex(PlansTable.Columns.ENABLED)) == 1;
    }

    private BackupPlan(Parcel source) {
        launchTime = source.readLong();
        hourOfDay = source.readInt();
        minuteOfHour = source.readInt();
        dayOfWeek = source.readInt();
        dayOfMonth = source.readInt();
        repeat = ScheduleType.values()[source.readInt()];
        reminders = source.readLong();
        id = source.readInt();
        events = source.createTypedArrayList(Event.CREATOR);
        appBackupMode = source.readInt();
        enabled = source.readInt() != 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(Collection<Event> events) {
        this.events = events != null ? new ArrayList<Event>(events) : null;
    }

    public void addEvent(Event event) {
        if (events == null) {
            events = new ArrayList<Event>();
        }
        events.add(event);
    }

    /**
     * null adds nothing.
     */
    public void addEvents(List<Event> events) {
        if (events != null) {
            for (Event event : events) {
                addEvent(event);
            }
        }
    }

    /**
     * The AppEntry backup mode bits of the plan's app events.
     */
    public int getAppBackupMode() {
        return appBackupMode;
    }

    public void setAppBackupMode(int appBackupMode) {
        this.appBackupMode = appBackupMode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A one-off plan whose time has come.
     */
    public boolean isCompleted() {
        return repeat == ScheduleType.ONE_OFF && launchTime <= System.currentTimeMillis();
    }

    public boolean isWifiRestricted() {
        if (events != null) {
            for (Event event : events) {
                if (event.isWifiRestricted()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The editor gives every event of a plan the same action and provider, so the first event's
     * stand for the plan; null without events.
     */
    public ActionType getActionType() {
        return events != null && !events.isEmpty() ? events.get(0).getActionType() : null;
    }

    public CloudProvider getCloudProvider() {
        return events != null && !events.isEmpty() ? events.get(0).getCloudProvider() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(launchTime);
        dest.writeInt(hourOfDay);
        dest.writeInt(minuteOfHour);
        dest.writeInt(dayOfWeek);
        dest.writeInt(dayOfMonth);
        dest.writeInt(repeat.ordinal());
        dest.writeLong(reminders);
        dest.writeInt(id);
        dest.writeTypedList(events);
        dest.writeInt(appBackupMode);
        dest.writeInt(enabled ? 1 : 0);
    }
}
