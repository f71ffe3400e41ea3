package com.fenmeria.easebackup.data;

import android.content.Context;

import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.storage.BackupHistory;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Comparators for the installed-app list, one per SortOrder. Each breaks ties by app name.
 */
public class SortComparators {

	/**
	 * For SORT_BY_BACKUP_STATE, extras[0] is the BackupHistory to read the latest backups from;
	 * the other orders take no extras.
	 * <ul>
	 * <li>SORT_BY_NAME: by app name (collator of the default locale);</li>
	 * <li>SORT_BY_SIZE: largest total size first;</li>
	 * <li>SORT_BY_INSTALL_LOCATION: internal storage first;</li>
	 * <li>SORT_BY_BACKUP_STATE: never backed up first, then the oldest latest backup first.</li>
	 * </ul>
	 * Sizes and backup dates are read once per app and comparator.
	 */
	public static Comparator<AppInfo> getComparator(final Context context, SortOrder order, Object[] extras) {
		final Comparator<AppInfo> byName = new Comparator<AppInfo>() {
			private final Collator collator = Collator.getInstance();

			@Override
			public int compare(AppInfo lhs, AppInfo rhs) {
				return collator.compare(lhs.getAppName(), rhs.getAppName());
			}
		};
		switch (order) {
		case SORT_BY_SIZE:
			return new Comparator<AppInfo>() {
				private final Map<String, Long> sizes = new HashMap<String, Long>();

				private long sizeOf(AppInfo info) {
					Long size = sizes.get(info.getPackageName());
					if (size == null) {
						size = info.getSize(context);
						sizes.put(info.getPackageName(), size);
					}
					return size;
				}

				@Override
				public int compare(AppInfo lhs, AppInfo rhs) {
					int ret = Long.compare(sizeOf(rhs), sizeOf(lhs));
					return ret != 0 ? ret : byName.compare(lhs, rhs);
				}
			};
		case SORT_BY_INSTALL_LOCATION:
			return new Comparator<AppInfo>() {
				@Override
				public int compare(AppInfo lhs, AppInfo rhs) {
					int ret = lhs.getAppInstallLocation().compareTo(rhs.getAppInstallLocation());
					return ret != 0 ? ret : byName.compare(lhs, rhs);
				}
			};
		case SORT_BY_BACKUP_STATE:
			final BackupHistory history = (BackupHistory) extras[0];
			return new Comparator<AppInfo>() {
				private final Map<String, Long> dates = new HashMap<String, Long>();

				/** Epoch ms of the latest backup; -1 when there is none. */
				private long latestOf(AppInfo info) {
					Long date = dates.get(info.getPackageName());
					if (date == null) {
						HistoryRecord record = history.getLatestEntry(info.getPackageName());
						date = record != null ? record.getDate().getTime() : -1L;
						dates.put(info.getPackageName(), date);
					}
					return date;
				}

				@Override
				public int compare(AppInfo lhs, AppInfo rhs) {
					int ret = Long.compare(latestOf(lhs), latestOf(rhs));
					return ret != 0 ? ret : byName.compare(lhs, rhs);
				}
			};
		default:
			return byName;
		}
	}
}
