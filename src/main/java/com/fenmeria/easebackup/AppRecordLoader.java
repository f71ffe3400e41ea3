/*
 * Background loader that fetches app or user-data backup groups from a BackupHistory. It can sort
 * each group's records, sorts app groups by name, and sends the load time to analytics. The last
 * delivered list is cached. While the loader exists, a receiver for the history-removed broadcast
 * marks the content as changed, which leads to a reload.
 */
package com.fenmeria.easebackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenmeria.easebackup.storage.BackupHistory;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.storage.IntentFactory;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.Collections;
import java.util.List;

/**
 * Loads backup groups for user apps or user data off the main thread, as chosen by the arguments.
 * Loads again when backups are deleted.
 */
public class AppRecordLoader extends AsyncTaskLoader<List<HistoryList>> {
    /**
     * Read from "extra_sort_by_date". When true, each group's records are sorted before the list
     * is returned.
     */
    private boolean sortByDate;
    /**
     * If this is null, or any type other than USER_APP and USER_DATA, loadRecords returns null.
     */
    private BackupRecordType recordType;
    /**
     * The last delivered list. Null means nothing is cached, and the next start forces a load.
     */
    private List<HistoryList> records;

    private BackupHistory repository;

    private BroadcastReceiver historyReceiver;

    public AppRecordLoader(Context context, Bundle args) {
        // Uses the shared BackupManager as the repository. The three-argument form lets another
        // BackupHistory be supplied.
        this(context, args, BackupManager.getInstance(context));
    }

    public AppRecordLoader(Context context, Bundle args, BackupHistory repository) {
        super(context);

        sortByDate = args.getBoolean("extra_sort_by_date", false);
        // getSerializable returns null when the key is missing, which leaves recordType null.
        recordType = (BackupRecordType) args.getSerializable("extra_record_type");
        this.repository = repository;
    }

    @Override
    public List<HistoryList> loadInBackground() {
        return loadRecords();
    }

    /**
     * Returns null when recordType is null or unmatched, or when the repository returns null.
     */
    public List<HistoryList> loadRecords() {
        List<HistoryList> records = null;

        if (recordType != null) {
            long start = System.currentTimeMillis();

            if (recordType == BackupRecordType.USER_APP) {
                records = repository.getApps();
            } else if (recordType == BackupRecordType.USER_DATA) {
                records = repository.getOtherEntries();
            }
            // Per-group sorting runs only for a non-empty list with sortByDate set.
            if (!SystemUtils.isCollectionEmpty(records) && sortByDate) {
                for (HistoryList record : records) {
                    // sort children by date
                    record.sort();
                }
            }

            // The comparator casts each group to AppHistory, so it is applied only to USER_APP
            // lists. User-data groups keep the repository's order.
            if (records != null && recordType == BackupRecordType.USER_APP) {
                // sort by app name
                Collections.sort(records, AppNameComparator.getInstance());
            }

            // calculate the load time.
            long end = System.currentTimeMillis();

            // and record the timing
            if (records != null) {
                if (recordType == BackupRecordType.USER_APP) {
                    // The elapsed time covers the repository call and both sorts. The label
                    // carries the group count, for example "Count = 12".
                    EasyTracker.getTracker().sendTiming("Load Time", end - start, "App Backup",
                            "Count = " + records.size());
                } else if (recordType == BackupRecordType.USER_DATA) {
                    EasyTracker.getTracker().sendTiming("Load Time", end - start, "User Data Backup",
                            "Count = " + records.size());
                }
            }
        }

        return records;
    }

    /**
     * Keeps the delivered list, so that a restart delivers it again without loading.
     */
    @Override
    public void deliverResult(List<HistoryList> data) {
        records = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (records != null) {
            deliverResult(records);
        }

        // The receiver is created and registered once. onReset unregisters it and clears the
        // field, so a later start registers it again.
        if (historyReceiver == null) {
            historyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // If the loader is started, this triggers a reload. Otherwise it sets a flag
                    // that takeContentChanged picks up at the next start.
                    onContentChanged();
                }
            };
            IntentFilter filter = new IntentFilter(IntentFactory.ACTION_HISTORY_REMOVED);
            // Android 14 refuses a receiver of non-system broadcasts without an export flag; the flag
            // exists from API 33.
            if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(historyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(historyReceiver, filter);
            }
        }

        // takeContentChanged clears the flag as it reads it. A load is forced when a delete
        // arrived while the loader was stopped, or when nothing is cached yet.
        if (takeContentChanged() || records == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancels any background load in progress. The receiver stays registered while the loader
        // is stopped.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Reset stops loading, clears and drops any held list, and stops listening for deletes.
        super.onReset();

        onStopLoading();

        if (records != null) {
            records.clear();
            records = null;
        }

        if (historyReceiver != null) {
            // Pairs with the registration made in onStartLoading.
            getContext().unregisterReceiver(historyReceiver);
            historyReceiver = null;
        }
    }

}
