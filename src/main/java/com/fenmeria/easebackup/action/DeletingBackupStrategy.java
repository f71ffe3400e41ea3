package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.storage.BackupHistory;
import com.fenmeria.easebackup.storage.BackupManager;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The task that deletes local backups: the records of one app or one data type with the given
 * date or dates, with their files, through BackupManager's remove-by-date methods (named addDate,
 * setDates, addDateForType and setDatesForType, which remove). Parcel format: the tag
 * DeletingBackupStrategyCreator reads first (1 to 4), the title, the package or type name, then
 * the dates.
 */
public abstract class DeletingBackupStrategy extends ActionTask {

    public static final Parcelable.Creator<DeletingBackupStrategy> CREATOR = new DeletingBackupStrategyCreator();

    private final int tag;

    /** The package name, or the DataType's name. */
    final String key;

    final Set<Date> dates;

    DeletingBackupStrategy(int tag, String key, Set<Date> dates) {
        this.tag = tag;
        this.key = key;
        this.dates = dates;
    }

    /**
     * Reads the rest; the creator has read the tag.
     */
    DeletingBackupStrategy(int tag, Parcel in) {
        this.tag = tag;
        setTitle(in.readString());
        key = in.readString();
        dates = new HashSet<Date>();
        for (long time : in.createLongArray()) {
            dates.add(new Date(time));
        }
    }

    /**
     * Removes the records; returns whether any was removed.
     */
    abstract boolean delete(BackupHistory history);

    @Override
    protected ActionResult execute(Context context, Bundle arguments) {
        if (delete(BackupManager.getInstance(context))) {
            return new ActionResultBuilder(context).setResultCode(ResultCode.FINISHED)
                    .setTitleRes(R.string.delete_backup_files_action_finished)
                    .setMessageRes(R.string.backup_files_had_been_deleted).build();
        }
        return new ActionResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED)
                .setTitleRes(R.string.delete_backup_files_action_failed)
                .setMessageRes(R.string.backup_file_not_found).build();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tag);
        CharSequence title = getTitle(null);
        dest.writeString(title != null ? title.toString() : null);
        dest.writeString(key);
        long[] times = new long[dates.size()];
        int i = 0;
        for (Date date : dates) {
            times[i++] = date.getTime();
        }
        dest.writeLongArray(times);
    }

    /**
     * Deletes one backup of an app.
     */
    public static class DeletingAppBackupStragegy extends DeletingBackupStrategy {

        public DeletingAppBackupStragegy(String packageName, Date date) {
            super(1, packageName, Collections.singleton(date));
        }

        DeletingAppBackupStragegy(Parcel in) {
            super(1, in);
        }

        @Override
        boolean delete(BackupHistory history) {
            return history.addDate(key, dates.iterator().next());
        }
    }

    /**
     * Deletes one backup of a data type.
     */
    public static class DeletingEntryBackupStragegy extends DeletingBackupStrategy {

        public DeletingEntryBackupStragegy(DataType type, Date date) {
            super(2, type.name(), Collections.singleton(date));
        }

        DeletingEntryBackupStragegy(Parcel in) {
            super(2, in);
        }

        @Override
        boolean delete(BackupHistory history) {
            return history.addDateForType(DataType.valueOf(key), dates.iterator().next());
        }
    }

    /**
     * Deletes the backups of an app with these dates; all of them when given all its dates.
     */
    public static class BatchDeletingAppBackupStragegy extends DeletingBackupStrategy {

        public BatchDeletingAppBackupStragegy(String packageName, Set<Date> dates) {
            super(3, packageName, dates);
        }

        BatchDeletingAppBackupStragegy(Parcel in) {
            super(3, in);
        }

        @Override
        boolean delete(BackupHistory history) {
            history.setDates(key, dates);
            return true;
        }
    }

    /**
     * Deletes the backups of a data type with these dates.
     */
    public static class BatchDeletingEntryBackupStragegy extends DeletingBackupStrategy {

        public BatchDeletingEntryBackupStragegy(DataType type, Set<Date> dates) {
            super(4, type.name(), dates);
        }

        BatchDeletingEntryBackupStragegy(Parcel in) {
            super(4, in);
        }

        @Override
        boolean delete(BackupHistory history) {
            history.setDatesForType(DataType.valueOf(key), dates);
            return true;
        }
    }
}
