/*
 * Rebuilds app backup histories from parsed XML. createList turns a history file's root element
 * into an AppHistory with an icon. createRecord turns each record element into an AppBackupRecord,
 * paired with the currently installed version of the app if there is one. The icon comes from the
 * embedded Base64 attribute when present, otherwise from the installed app, otherwise from a
 * default icon. wrapRecord builds a one-record AppHistory around a record created in memory.
 */
package com.fenmeria.easebackup.history;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.fenmeria.easebackup.storage.AppIconHelper;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.Date;

import org.dom4j.Element;

public class AppHistoryReader extends HistoryParser {

	public AppHistoryReader(Context context) {
		super(context);
	}

	/**
	 * Find the installed app entry for a package, or null if it is not
	 * installed.
	 */
	private AppInfo findAppEntry(Context context, String packageName) {
		AppInfo appEntry = null;
		PackageManager manager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			// Flags 0 asks only for basic package info. A package that is not installed throws,
			// and the result stays null.
			packageInfo = manager.getPackageInfo(packageName, 0);
			appEntry = new AppEntry(context, packageInfo);
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		return appEntry;
	}

	@Override
	protected HistoryRecord createRecord(Element rootElem) {
		AppEntry appEntry = new AppEntry(rootElem);
		// corresponding is null when the package is not installed on this device.
		AppInfo corresponding = findAppEntry(getContext(),
				appEntry.getPackageName());
		AppBackupRecord record = new AppBackupRecord(getContext(), appEntry,
				corresponding);
		
		try {
			// A missing or non-numeric date throws NumberFormatException, which leaves the
			// record's date unchanged.
			long timeMills = Long.parseLong(rootElem
					.attributeValue("date"));
			record.setBackupDate(new Date(timeMills));
		} catch (NumberFormatException e) {
			// ignore
		}
		record.setExtraInfo(new DeviceInfo(rootElem));
		
		return record;
	}

	@Override
	protected HistoryList createList(Element rootElem) {
		String packageName = rootElem.attributeValue("package");
		String appName = rootElem.attributeValue("appName");
		String icon = rootElem.attributeValue("icon");
		Drawable d = null;
		// An embedded icon that cannot be decoded leaves d null; the code does not fall back to
		// another icon in that case.
		if (!TextUtils.isEmpty(icon)) {
			Bitmap bitmap = SystemUtils.base64ToBitmap(icon);
			if (bitmap != null) {
				Resources resources = getContext().getResources();
				d = new BitmapDrawable(resources, bitmap);
			}
		} else {
			// Only icons loaded from the installed app are scaled here. Embedded icons were
			// already scaled by createRootElement before they were encoded.
			d = BackupManager.getInstance(getContext()).getAppIcon(packageName);
			if (d != null) {
				d = AppHistory.scaleIcon(getContext(), d);
			} else {
				d = AppIconHelper.getDefaultIcon(getContext());
			}
		}
		AppHistory history = new AppHistory(getContext(), packageName, appName);
		history.setIcon(d);
		return history;
	}

	public HistoryList wrapRecord(HistoryRecord record) {
		// Only app records carry the package name and app name that an AppHistory needs.
		if (!(record instanceof AppBackupRecord)) {
			throw new IllegalArgumentException(
					"need AppBackupRecord argument");
		}
		AppBackupRecord appRecord = (AppBackupRecord) record;
		AppHistory history = new AppHistory(getContext(),
				appRecord.getAppInfo());
		// getIcon loads and caches the installed icon, and that cached icon is then replaced by a
		// scaled copy.
		history.setIcon(AppHistory.scaleIcon(getContext(),
				history.getIcon(getContext())));
		history.addRecord(record);
		return history;
	}

}
