/*
 * Loads the installed user apps on a background thread for an Android loader, optionally adds each
 * app's most recent backup time, and sorts the result. loadApps either rebuilds the entries from
 * PackageManager or, when only the sort order changed, re-sorts the cached entries. setSortOrder
 * and package-change intents both go through onContentChanged to trigger that reload. The entries
 * field is the cache shared by these paths, and callers are handed copies of it rather than the
 * list itself. The package receiver is created on the first start and unregistered on reset.
 */
package com.fenmeria.easebackup.storage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.data.AppType;
import com.fenmeria.easebackup.data.SortComparators;
import com.fenmeria.easebackup.data.SortOrder;
import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.history.HistoryTimeFormatter;
import com.fenmeria.easebackup.util.SystemUtils;
import com.fenmeria.easebackup.PackageChangeReceiver;
import com.fenmeria.easebackup.IntentListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AppListLoader extends AsyncTaskLoader<List<AppInfo>> implements IntentListener {

	/**
	 * Cached result of the last full load; null before a full load has produced it and after
	 * reset.
	 */
	protected List<AppInfo> entries;

	private PackageManager packageManager;

	private SortOrder sortOrder;

	/**
	 * Set by setSortOrder when only the order changed, so the next loadApps re-sorts the cached
	 * entries instead of querying packages; every sortEntries call clears it.
	 */
	private boolean sortPending = false;

	/**
	 * Passed to the backup-state comparator; backup dates are added to entries only when this is
	 * the BackupManager singleton itself.
	 */
	private BackupHistory sortStateSource;

	private PackageChangeReceiver packageReceiver;

	/**
	 * Defaults to sorting by name, with the BackupManager singleton as the backup-state source.
	 */
	public AppListLoader(Context context) {
		this(context, SortOrder.SORT_BY_NAME);
	}

	public AppListLoader(Context context, SortOrder sortOrder) {
		this(context, sortOrder, BackupManager.getInstance(context));
	}

	public AppListLoader(Context context, SortOrder sortOrder,
			BackupHistory sortStateSource) {
		super(context);
		this.packageManager = context.getPackageManager();
		this.sortOrder = sortOrder;
		this.sortStateSource = sortStateSource;
	}

	@Override
	public List<AppInfo> loadInBackground() {
		return loadApps();
	}

	/**
	 * Hands back a copy of the cached list at once, then reloads only if content changed while
	 * stopped or nothing has been loaded yet.
	 */
	@Override
	protected void onStartLoading() {
		if (this.entries != null) {
			deliverResult(new ArrayList<>(this.entries));
		}
		if (this.packageReceiver == null) {
			this.packageReceiver = new PackageChangeReceiver(getContext(), this);
		}
		if (takeContentChanged() || this.entries == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	/**
	 * Drops the cache and unregisters the receiver created in onStartLoading, so a later start
	 * creates a new receiver and reloads.
	 */
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (this.entries != null) {
			this.entries.clear();
			this.entries = null;
		}
		if (this.packageReceiver != null) {
			getContext().unregisterReceiver(this.packageReceiver);
			this.packageReceiver = null;
		}
	}

	/**
	 * Returns null when PackageManager reports no packages, because apps is assigned only on the
	 * two success paths.
	 */
	public List<AppInfo> loadApps() {
		List<AppInfo> apps = null;
		// Sort-only path: the cached entries are reordered without querying PackageManager again.
		if (sortPending && sortOrder != null && entries != null) {
			sortEntries();
			apps = new ArrayList<>(entries);
		} else {
			long start = System.currentTimeMillis();

			int flags = PackageManager.GET_DISABLED_COMPONENTS;

			List<PackageInfo> installedApps = packageManager
					.getInstalledPackages(flags);
			if (!SystemUtils.isCollectionEmpty(installedApps)) {
				BackupManager.getInstance(getContext()).setInstalledPackages(
						installedApps);
				if (entries != null) {
					entries.clear();
				}
				entries = new ArrayList<>();
				String ourPackageName = getContext().getPackageName();

				Context context = getContext();
				BackupInfoCache infoCache = BackupInfoCache.getInstance();
				// Identity comparison, so a loader built with any other BackupHistory skips the
				// per-app backup date lookup.
				boolean backup = sortStateSource == BackupManager
						.getInstance(context);
				for (PackageInfo info : installedApps) {
					AppEntry entry = new AppEntry(context, info);
					String packageName = entry.getPackageName();
					// The app's own package and every non-user app are left out of the list.
					if (!TextUtils.equals(ourPackageName, packageName)) {
						if (entry.getAppType() == AppType.USER_APP) {
							entry.loadLabel(getContext());
							entries.add(entry);
							if (backup) {
								// The backup-info cache is tried first; on a miss the date comes
								// from the app's latest history record and is stored in the cache
								// for later loads. If neither source has a date, latest stays null
								// and is still passed to formatTime.
								Date latest = infoCache.getDate(context,
										packageName);
								if (latest == null) {
									HistoryRecord record = entry
											.getLatestBackupRecord(context);
									if (record != null) {
										latest = record.getDate();
										infoCache.putDate(context, packageName,
												latest);
									}
								}
								String dateStr = HistoryTimeFormatter
										.formatTime(context, latest);
								entry.setLatestBackupRecordInfo(dateStr);
							}
						}
					}
				}
				if (sortOrder != null) {
					sortEntries();
				}
				long end = System.currentTimeMillis();
				long time = end - start;
				if (entries != null) {
					EasyTracker.getTracker().sendTiming("Load Time", time,
							"App List", "Count = " + entries.size());
				}
				// Returned as a copy, so whoever receives the result cannot change the loader's
				// cache.
				apps = new ArrayList<>(entries);
			}
		}
		return apps;
	}

	@Override
	public void onIntentReceived(Intent intent) {
		onContentChanged();
	}

	/**
	 * Backup-state sorting needs sortStateSource for the comparator; without one the order is left
	 * as it is, but the pending flag is still cleared.
	 */
	protected void sortEntries() {
		if (entries != null) {
			Object[] extraObjects = null;
			if (sortOrder == SortOrder.SORT_BY_BACKUP_STATE) {
				if (sortStateSource == null) {
					sortPending = false;
					return;
				} else {
					extraObjects = new Object[] { sortStateSource };
				}
			}
			Collections.sort(entries, SortComparators.getComparator(getContext(),
					sortOrder, extraObjects));
		}
		sortPending = false;

	}

	/**
	 * Three cases: before any load it only stores the order and delivers an empty list; a
	 * different order marks a sort as pending and requests a reload; the same order redelivers a
	 * copy of the current list.
	 */
	public void setSortOrder(SortOrder newOrder) {
		if (entries == null) {
			sortOrder = newOrder;
			deliverResult(new ArrayList<AppInfo>());
		} else {
			if (sortOrder != newOrder) {
				sortOrder = newOrder;
				sortPending = true;
				onContentChanged();
			} else {
				deliverResult(new ArrayList<>(entries));
			}
		}
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	protected boolean isSortPending() {
		return sortPending;
	}

	/**
	 * Returns null, instead of throwing, for a package that PackageManager does not know.
	 */
	protected PackageInfo getPackageInfo(String packageName) {
		try {
			return packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
