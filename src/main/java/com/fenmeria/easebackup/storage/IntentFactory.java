package com.fenmeria.easebackup.storage;

import android.content.Context;
import android.content.Intent;

import com.fenmeria.easebackup.data.DataType;

import java.util.ArrayList;
import java.util.Date;

/**
 * Builds the broadcasts BackupManager sends when a backup record is saved and when records are
 * removed. They are sent within this app only.
 */
public class IntentFactory {

    /** a record was saved; extras: the package name or entry type, and its date */
    public static final String ACTION_HISTORY_SAVED = "easebackup.action.history_saved";

    /** records were removed; extras: the package name or entry type, and their dates */
    public static final String ACTION_HISTORY_REMOVED = "easebackup.action.history_removed";

    public static final String EXTRA_PACKAGE_NAME = "extra_package_name";

    public static final String EXTRA_ENTRY_TYPE = "extra_entry_type";

    /** a Date */
    public static final String EXTRA_DATE = "extra_date";

    /** an ArrayList of Date */
    public static final String EXTRA_DATES = "extra_dates";

    private static String packageName;

    /**
     * Must be called before the create methods.
     */
    public static void init(Context context) {
        packageName = context.getPackageName();
    }

    private static Intent createIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        return intent;
    }

    public static Intent createPackageIntent(Context context, String pkg, Date date) {
        Intent intent = createIntent(ACTION_HISTORY_SAVED);
        intent.putExtra(EXTRA_PACKAGE_NAME, pkg);
        intent.putExtra(EXTRA_DATE, date);
        return intent;
    }

    public static Intent createTypeIntent(Context context, DataType type, Date date) {
        Intent intent = createIntent(ACTION_HISTORY_SAVED);
        intent.putExtra(EXTRA_ENTRY_TYPE, type);
        intent.putExtra(EXTRA_DATE, date);
        return intent;
    }

    public static Intent createPackageDatesIntent(Context context, String pkg, ArrayList<Date> dates) {
        Intent intent = createIntent(ACTION_HISTORY_REMOVED);
        intent.putExtra(EXTRA_PACKAGE_NAME, pkg);
        intent.putExtra(EXTRA_DATES, dates);
        return intent;
    }

    public static Intent createTypeDatesIntent(Context context, DataType type, ArrayList<Date> dates) {
        Intent intent = createIntent(ACTION_HISTORY_REMOVED);
        intent.putExtra(EXTRA_ENTRY_TYPE, type);
        intent.putExtra(EXTRA_DATES, dates);
        return intent;
    }

}
