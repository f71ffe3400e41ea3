/*
 * Two backup scope values, ALL and SINGLE, with no behavior attached.
 */
package com.fenmeria.easebackup.schedules;

public enum  BackupScope {
    ALL,
    SINGLE

}
