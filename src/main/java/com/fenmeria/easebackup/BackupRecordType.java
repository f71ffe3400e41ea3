package com.fenmeria.easebackup;

/**
 * Which backup groups AppRecordLoader loads, passed as "extra_record_type". An enum is
 * Serializable, so it goes into a Bundle with putSerializable.
 */
public enum BackupRecordType {
    USER_APP, USER_DATA
}
