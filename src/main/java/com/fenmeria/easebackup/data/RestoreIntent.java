/*
 * Holds a restore request for one backup record and rebuilds it across a Parcel. The base class
 * keeps the data type and the record's files; writeToParcel writes the type name, then the file
 * list, then any subclass fields. CREATOR reads the name back and calls the matching subclass's
 * Parcel constructor, which lets the base constructor read the list before reading its own fields
 * in the same order. buildRestoreAction turns the request into an ActionTask whose Bundle holds
 * the file and option extras that task reads.
 */
package com.fenmeria.easebackup.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.AppRestoreAction;
import com.fenmeria.easebackup.action.BookmarkRestoreAction;
import com.fenmeria.easebackup.action.CallLogRestoreAction;
import com.fenmeria.easebackup.action.ContactRestoreTask;
import com.fenmeria.easebackup.action.WifiRestoreAction;
import com.fenmeria.easebackup.history.BackupFile;
import com.fenmeria.easebackup.history.BackupFileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A restore request: the kind of data and the backup files of one record. WorkerService (and the
 * cloud restore) turn it into its task with buildRestoreAction, which puts the bundle keys the
 * restore tasks read on the task.
 */
public abstract class RestoreIntent implements Parcelable {
    /**
     * Fixed by each subclass's constructor; CREATOR picks the subclass from it.
     */
    private final DataType entryType;
    /**
     * Null until setFiles or the Parcel constructor sets it; findFile and withBackupFile treat
     * null as no files.
     */
    private List<BackupFileInfo> files;

    RestoreIntent(DataType entryType) {
        this.entryType = entryType;
    }

    /**
     * The cast is unchecked because readArrayList returns a raw ArrayList. CREATOR has already
     * read the type name, so the parcel is now at the list that writeList wrote.
     */
    @SuppressWarnings("unchecked")
    RestoreIntent(DataType entryType, Parcel in) {
        this.entryType = entryType;
        files = in.readArrayList(BackupFileInfo.class.getClassLoader());
    }

    public void setFiles(List<BackupFileInfo> files) {
        // The list is kept as given, not copied.
        this.files = files;
    }

    public List<BackupFileInfo> getBackupFiles() {
        return files;
    }

    public DataType getEntryType() {
        return entryType;
    }

    /**
     * The task that restores this request, with its arguments and title set.
     */
    public abstract ActionTask buildRestoreAction(Context context);

    /**
     * The first file whose name ends with one of the suffixes, or null.
     */
    public static BackupFileInfo findFile(List<BackupFileInfo> files, String... suffixes) {
        // Files are checked in list order and each against every suffix, so list order wins over
        // suffix order: for [a.zip, b.tar] with ".tar", ".zip", a.zip is returned.
        if (files != null) {
            for (BackupFileInfo file : files) {
                for (String suffix : suffixes) {
                    if (file.getFileName().endsWith(suffix)) {
                        return file;
                    }
                }
            }
        }
        // Also returned for a null list or when no file matches.
        return null;
    }

    /**
     * Puts the first file under extra_backup_file, for the tasks that restore one file.
     */
    ActionTask withBackupFile(Context context, ActionTask task) {
        Bundle args = new Bundle();
        // With no files, the key is left out, but the Bundle is still set on the task.
        if (files != null && !files.isEmpty()) {
            args.putParcelable("extra_backup_file", files.get(0));
        }
        task.setArguments(args);
        // The title is the data type's label.
        task.setTitle(entryType.getLabel(context));
        return task;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The type goes first: CREATOR picks the class by it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name is written, not the ordinal, and DataType.valueOf reads it back.
        dest.writeString(entryType.name());
        dest.writeList(files);
    }

    public static final Parcelable.Creator<RestoreIntent> CREATOR = new Parcelable.Creator<RestoreIntent>() {

        @Override
        public RestoreIntent createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException for a name that is not a DataType constant.
            DataType type = DataType.valueOf(in.readString());
            // Only these six types have subclasses; any other type is rejected.
            switch (type) {
            case APP:
                return new AppRestoreIntent(in);
            case BOOKMARK:
                return new BookmarkRestoreIntent(in);
            case CALL_LOG:
                return new CallLogRestoreIntent(in);
            case CONTACTS:
                return new ContactsRestoreIntent(in);
            case LAUNCHER:
                return new LauncherRestoreIntent(in);
            case WIFI:
                return new WifiRestoreIntent(in);
            default:
                throw new IllegalArgumentException("unknown restore type " + type);
            }
        }

        @Override
        public RestoreIntent[] newArray(int size) {
            return new RestoreIntent[size];
        }
    };

    /**
     * One app: its APK (the file ending in .apk) and its data (the .tar or .zip file). The flags
     * choose which of the two parts are restored; both are on until setRestoreFlags.
     */
    public static class AppRestoreIntent extends RestoreIntent {
        private final String packageName;
        private final String appName;
        private final boolean privateApp;
        /**
         * Both parts are restored unless setRestoreFlags changes them.
         */
        private boolean restoreApk = true;
        private boolean restoreData = true;

        public AppRestoreIntent(AppInfo appInfo) {
            super(DataType.APP);
            packageName = appInfo.getPackageName();
            appName = appInfo.getAppName();
            privateApp = appInfo.isPrivateApp();
        }

        AppRestoreIntent(Parcel in) {
            super(DataType.APP, in);
            // The order must match writeToParcel: package, app name, then the three booleans, each
            // as an int, 1 or 0.
            packageName = in.readString();
            appName = in.readString();
            privateApp = in.readInt() != 0;
            restoreApk = in.readInt() != 0;
            restoreData = in.readInt() != 0;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setRestoreFlags(boolean apk, boolean data) {
            restoreApk = apk;
            restoreData = data;
        }

        @Override
        public ActionTask buildRestoreAction(Context context) {
            AppRestoreAction action = new AppRestoreAction();
            Bundle args = new Bundle();
            // Either file may be null when the record lacks that part.
            args.putParcelable("extra_apk_file", findFile(getBackupFiles(), ".apk"));
            args.putParcelable("extra_data_file", findFile(getBackupFiles(), ".tar", ".zip"));
            args.putString("extra_package_name", packageName);
            // Both flags go into one int through AppRestoreAction.encodeRestoreMode.
            args.putInt("extra_restore_mode", AppRestoreAction.encodeRestoreMode(restoreApk, restoreData));
            args.putBoolean("extra_private_flag", privateApp);
            action.setArguments(args);
            action.setTitle(appName);
            try {
                // The icon comes from the app installed now under that package, not from the
                // backup.
                action.setIcon(context.getPackageManager().getApplicationIcon(packageName));
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed yet: no icon.
            }
            return action;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The super call comes first, so the type and files come ahead of the subclass fields,
            // as the Parcel constructor reads them.
            super.writeToParcel(dest, flags);
            dest.writeString(packageName);
            dest.writeString(appName);
            dest.writeInt(privateApp ? 1 : 0);
            dest.writeInt(restoreApk ? 1 : 0);
            dest.writeInt(restoreData ? 1 : 0);
        }
    }

    public static class BookmarkRestoreIntent extends RestoreIntent {

        public BookmarkRestoreIntent() {
            super(DataType.BOOKMARK);
        }

        BookmarkRestoreIntent(Parcel in) {
            // Bookmarks, call log and Wi-Fi carry no fields beyond the base ones.
            super(DataType.BOOKMARK, in);
        }

        @Override
        public ActionTask buildRestoreAction(Context context) {
            return withBackupFile(context, new BookmarkRestoreAction());
        }
    }

    public static class CallLogRestoreIntent extends RestoreIntent {

        public CallLogRestoreIntent() {
            super(DataType.CALL_LOG);
        }

        CallLogRestoreIntent(Parcel in) {
            super(DataType.CALL_LOG, in);
        }

        @Override
        public ActionTask buildRestoreAction(Context context) {
            return withBackupFile(context, new CallLogRestoreAction());
        }
    }

    public static class WifiRestoreIntent extends RestoreIntent {

        public WifiRestoreIntent() {
            super(DataType.WIFI);
        }

        WifiRestoreIntent(Parcel in) {
            super(DataType.WIFI, in);
        }

        @Override
        public ActionTask buildRestoreAction(Context context) {
            return withBackupFile(context, new WifiRestoreAction());
        }
    }

    /**
     * Contacts: the vCard file (.dat) and the optional HD photo archive (.zip). ignoreSetting is
     * the preference isContactsIgnoringSetting: skip contacts restored before.
     */
    public static class ContactsRestoreIntent extends RestoreIntent {
        private final boolean ignoreSetting;

        public ContactsRestoreIntent(boolean ignoreSetting) {
            super(DataType.CONTACTS);
            this.ignoreSetting = ignoreSetting;
        }

        ContactsRestoreIntent(Parcel in) {
            super(DataType.CONTACTS, in);
            // This reads the int that writeToParcel writes after the base fields.
            ignoreSetting = in.readInt() != 0;
        }

        @Override
        public ActionTask buildRestoreAction(Context context) {
            ContactRestoreTask task = new ContactRestoreTask();
            Bundle args = new Bundle();
            // Either file may be null; the photo archive is optional.
            args.putParcelable("extra_backup_file", findFile(getBackupFiles(), ".dat"));
            args.putParcelable("extra_photo_file", findFile(getBackupFiles(), ".zip"));
            args.putBoolean("extra_skip_restored", ignoreSetting);
            task.setArguments(args);
            task.setTitle(getEntryType().getLabel(context));
            return task;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(ignoreSetting ? 1 : 0);
        }
    }

    /**
     * The home launcher: its data archive (.tar or .zip) goes back through an app data restore.
     */
    public static class LauncherRestoreIntent extends RestoreIntent {
        /**
         * The launcher's package, taken when the request is made.
         */
        private final String packageName;

        public LauncherRestoreIntent(AppInfo homeLauncher) {
            super(DataType.LAUNCHER);
            packageName = homeLauncher.getPackageName();
        }

        LauncherRestoreIntent(Parcel in) {
            super(DataType.LAUNCHER, in);
            packageName = in.readString();
        }

        @Override
        public ActionTask buildRestoreAction(Context context) {
            AppRestoreAction action = new AppRestoreAction();
            Bundle args = new Bundle();
            args.putParcelable("extra_data_file", findFile(getBackupFiles(), ".tar", ".zip"));
            args.putString("extra_package_name", packageName);
            // Data only: the launcher's APK is never restored here.
            args.putInt("extra_restore_mode", AppRestoreAction.encodeRestoreMode(false, true));
            // the files that go back to the place they were copied from (the widget file)
            ArrayList<BackupFile> placed = new ArrayList<BackupFile>();
            // Only BackupFile instances that have an original name are placed back. Other
            // BackupFileInfo kinds and plain backup files stay out.
            for (BackupFileInfo file : getBackupFiles()) {
                if (file instanceof BackupFile && ((BackupFile) file).getOriginalName() != null) {
                    placed.add((BackupFile) file);
                }
            }
            // The list is put even when it is empty.
            args.putParcelableArrayList("extra_placed_files", placed);
            action.setArguments(args);
            action.setTitle(getEntryType().getLabel(context));
            return action;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // This field comes after the base fields, as the Parcel constructor reads it.
            dest.writeString(packageName);
        }
    }
}
