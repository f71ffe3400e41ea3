/*
 * Maps three sound kinds to lowercase names, which toString returns, and to RingtoneManager type
 * codes. It converts in both directions.
 */
package com.fenmeria.easebackup.history;

import android.media.RingtoneManager;

public enum SoundType {
    ALARM("alarm"), NOTIFICATION("notification"), RINGTONE("ringtone");

    private String value;

    private SoundType(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }

    public static SoundType fromValue(String value) {
        // A null or unknown name gives null rather than an exception, so callers must check the
        // result.
        return ALARM.value.equals(value) ? ALARM : NOTIFICATION.value.equals(value) ? NOTIFICATION : RINGTONE.value
                .equals(value) ? RINGTONE : null;
    }

    public static SoundType fromCode(int sndType) {
        // Codes other than the three single RingtoneManager types, including combined bit masks,
        // give null.
        return sndType == RingtoneManager.TYPE_ALARM ? ALARM : sndType == RingtoneManager.TYPE_NOTIFICATION ? NOTIFICATION
                : sndType == RingtoneManager.TYPE_RINGTONE ? RINGTONE : null;
    }

}
