/*
 * Turns a record's backup date into a relative "how long ago" label, using the backup_date_state
 * string array. When the record or its date is null, it returns a not-backed-up label instead.
 */
package com.fenmeria.easebackup.history;

import android.content.Context;

import com.fenmeria.easebackup.R;

import java.util.Date;

public class HistoryTimeFormatter {
	public static String formatRecordTime(Context context, HistoryRecord record) {
		String label = "";
		if (record == null) {
			label = context.getString(R.string.not_backuped);
		} else {
			label = formatTime(context, record.getDate());
		}
		return label;
	}
	
	public static String formatTime(Context context, Date date) {
		String label = "";
		if (date == null) {
			label = context.getString(R.string.not_backuped);
		} else {
			long diffMills = System.currentTimeMillis() - date.getTime();
			// A date in the future gives the unknown_exception string.
			if (diffMills < 0) {
				label = context.getString(R.string.unknown_exception);
			} else {
				long MILLS_PER_MIN = 60 * 1000;
				long MILLS_PER_HOUR = MILLS_PER_MIN * 60;
				long diffHours = diffMills / MILLS_PER_HOUR;
				long diffMins = (diffMills / MILLS_PER_MIN) % 60;
				long diffDays = diffHours / 24;
				int numTime = 0;
				int stateIndex = 0;
				// Picks the largest nonzero unit: index 4 for days, 2 for hours and 0 for minutes,
				// each followed in the array by its plural form. For example, 26 hours gives index
				// 4 with 1, and 3h10m gives index 3 with 3. Anything under a minute keeps index 0
				// with 0.
				if (diffDays > 0) {
					stateIndex = 4;
					numTime = (int) diffDays;
				} else if (diffHours > 0) {
					stateIndex = 2;
					numTime = (int) diffHours;
				} else if (diffMins > 0) {
					stateIndex = 0;
					numTime = (int) diffMins;
				}
				// plural form follows the singular one in the array
				if (numTime > 1) {
					stateIndex += 1;
				}
				String[] stateArray = context.getResources().getStringArray(
						R.array.backup_date_state);
				label = String.format(stateArray[stateIndex], numTime);
			}
		}
		return label;
	}
}
