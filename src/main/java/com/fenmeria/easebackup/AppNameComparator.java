/*
 * Orders history groups by app name using the default-locale Collator, through one shared instance
 * that is created lazily on first use.
 */
package com.fenmeria.easebackup;

import android.text.TextUtils;

import com.fenmeria.easebackup.history.AppHistory;
import com.fenmeria.easebackup.history.HistoryList;

import java.text.Collator;
import java.util.Comparator;

class AppNameComparator implements Comparator<HistoryList> {
    private static AppNameComparator instance = null;
    
    private final Collator collator = Collator.getInstance();

    @Override
    public int compare(HistoryList lhs, HistoryList rhs) {
        return compareNames(lhs, rhs);
    }
    
    private AppNameComparator() {
    }
    
    public static synchronized AppNameComparator getInstance() {
        if (instance == null) {
            instance = new AppNameComparator();
        }
        return instance;
    }

    public int compareNames(HistoryList a, HistoryList b) {
        String aTitle = ((AppHistory) a).getAppName();
        String bTitle = ((AppHistory) b).getAppName();
        // Empty or null names sort first. Two empty names give 0, empty against "Maps" gives -1,
        // and "Maps" against empty gives 1. Two non-empty names are left to the collator. Both
        // arguments must be AppHistory, or the cast throws.
        return TextUtils.isEmpty(aTitle) ? (TextUtils.isEmpty(bTitle) ? 0 : -1) : (TextUtils.isEmpty(bTitle) ? 1 : collator
                .compare(aTitle, bTitle));
    }
}
