package com.fenmeria.easebackup.schedules;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenmeria.easebackup.cloud.CloudProvider;
import com.fenmeria.easebackup.data.DataType;

/**
 * One thing a plan backs up, locally or to a cloud service: all apps, one app, all user data or
 * one kind of user data. EventFactory makes the subclass that fits; a plan stores each event as an
 * events row and parcels it with itself.
 */
public abstract class Event implements Parcelable {

    /**
     * The precondition bit of an event that runs on Wi-Fi only.
     */
    static final int PRECONDITION_WIFI = 0x01;

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {

        @Override
        public Event createFromParcel(Parcel source) {
            EventBuilder spec = new EventBuilder().setActionType(ActionType.values()[source.readInt()])
                    .setScope(BackupScope.values()[source.readInt()]).setEventObject(EventObject.values()[source.readInt()]);
            int provider = source.readInt();
            int dataType = source.readInt();
            spec.setCloudProvider(provider >= 0 ? CloudProvider.values()[provider] : null)
                    .setDataType(dataType >= 0 ? DataType.values()[dataType] : null)
                    .setPackageName(source.readString()).setAppName(source.readString());
            Event event = EventFactory.create(spec.build());
            event.setPrecondition(source.readInt());
            return event;
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    private final ActionType actionType;
    private final BackupScope scope;
    private final EventObject eventObject;
    private final CloudProvider cloudProvider;
    final String packageName;
    String appName;
    final DataType dataType;
    private int precondition;

    Event(EventBuilder spec) {
        actionType = spec.actionType != null ? spec.actionType : ActionType.LOCAL_BACKUP;
        scope = spec.scope;
        eventObject = spec.eventObject;
        cloudProvider = spec.cloudProvider;
        packageName = spec.packageName;
        appName = spec.appName;
        dataType = spec.dataType;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public BackupScope getBackupScope() {
        return scope;
    }

    public EventObject getEventObject() {
        return eventObject;
    }

    /**
     * null unless the event backs up to a cloud service.
     */
    public CloudProvider getCloudProvider() {
        return cloudProvider;
    }

    public void setPrecondition(int precondition) {
        this.precondition = precondition;
    }

    public void setWifiRestricted(boolean wifiOnly) {
        precondition = wifiOnly ? precondition | PRECONDITION_WIFI : precondition & ~PRECONDITION_WIFI;
    }

    public boolean isWifiRestricted() {
        return (precondition & PRECONDITION_WIFI) != 0;
    }

    /**
     * The events row without plan_id, which the caller adds. extra_data is the package of a
     * single app and the DataType ordinal of a single kind of user data.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(EventsTable.Columns.EVENT_OBJECT, eventObject.ordinal());
        values.put(EventsTable.Columns.MODE, scope.ordinal());
        values.put(EventsTable.Columns.EXTRA_DATA, getExtraData());
        values.put(EventsTable.Columns.ACTION, actionType.ordinal());
        values.put(EventsTable.Columns.PRECONDITION, precondition);
        if (cloudProvider != null) {
            values.put(EventsTable.Columns.CLOUD_SERVICE, cloudProvider.ordinal());
        }
        return values;
    }

    String getExtraData() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(actionType.ordinal());
        dest.writeInt(scope.ordinal());
        dest.writeInt(eventObject.ordinal());
        dest.writeInt(cloudProvider != null ? cloudProvider.ordinal() : -1);
        dest.writeInt(dataType != null ? dataType.ordinal() : -1);
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeInt(precondition);
    }

    public static class SingleAppBackupEvent extends Event {

        SingleAppBackupEvent(EventBuilder spec) {
            super(spec);
        }

        public String getPackageName() {
            return packageName;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        @Override
        String getExtraData() {
            return packageName;
        }

        /**
         * The apps row of this event's app; no icon is stored.
         */
        public ContentValues toAppContentValues() {
            ContentValues values = new ContentValues();
            values.put(AppsTable.Columns.PACKAGE, packageName);
            values.put(AppsTable.Columns.APP_NAME, appName);
            return values;
        }
    }

    public static class AllAppBackupEvent extends Event {

        AllAppBackupEvent(EventBuilder spec) {
            super(spec);
        }
    }

    public static class SingleUserDataEntryBackupEvent extends Event {

        SingleUserDataEntryBackupEvent(EventBuilder spec) {
            super(spec);
        }

        /**
         * null when the stored type could not be read back.
         */
        public DataType getDataType() {
            return dataType;
        }

        @Override
        String getExtraData() {
            return dataType != null ? String.valueOf(dataType.ordinal()) : null;
        }
    }

    public static class AllUserDataEntryBackupEvent extends Event {

        AllUserDataEntryBackupEvent(EventBuilder spec) {
            super(spec);
        }
    }
}
