package com.fenmeria.easebackup.schedules;

/**
 * What a plan's events do. The ordinals are stored in events.action and are the positions of
 * R.array.schedule_actions, so CLOUD_BACKUP stays 1.
 */
public enum ActionType {
    LOCAL_BACKUP,
    CLOUD_BACKUP
}
