package com.fenmeria.easebackup.schedules;

/**
 * Makes the event that a spec's object and scope call for.
 */
public class EventFactory {

    /**
     * APP or USER_DATA, each ALL or SINGLE; null when the object or the scope is not set.
     */
    public static Event create(EventBuilder spec) {
        if (spec.eventObject == null || spec.scope == null) {
            return null;
        }
        if (spec.eventObject == EventObject.APP) {
            return spec.scope == BackupScope.SINGLE ? new Event.SingleAppBackupEvent(spec) : new Event.AllAppBackupEvent(spec);
        }
        return spec.scope == BackupScope.SINGLE ? new Event.SingleUserDataEntryBackupEvent(spec)
                : new Event.AllUserDataEntryBackupEvent(spec);
    }
}
