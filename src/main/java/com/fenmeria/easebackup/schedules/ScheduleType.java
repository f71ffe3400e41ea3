/*
 * Repeat modes read by BackupScheduler: ONE_OFF runs once at launchTime, while DAILY, WEEKLY and
 * MONTHLY recur.
 */
package com.fenmeria.easebackup.schedules;

public enum  ScheduleType {
    ONE_OFF,
    DAILY,
    WEEKLY,
    MONTHLY
}
