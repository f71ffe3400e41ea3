package com.fenmeria.easebackup.schedules;

/**
 * What an event backs up; the ordinal is stored in events.event_object.
 */
public enum EventObject {
    APP,
    USER_DATA
}
