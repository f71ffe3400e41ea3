package com.fenmeria.easebackup.schedules;

import android.content.Context;

import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.storage.AppListLoader;

import java.util.Set;

/**
 * The picker's loader: the installed user apps, as AppListLoader loads them. The preselected apps
 * are checked by AppPickerDialog.onLoadFinished, by package name, once the list arrives.
 */
class AppEntryLoader extends AppListLoader {

    AppEntryLoader(Context context, Set<AppInfo> preselected) {
        super(context);
    }
}
