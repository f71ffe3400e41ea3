/*
 * Models the backup history of one installed app, keyed by its package name, and writes the app's
 * identity into the XML root element of its history file. The icon is cached behind a soft
 * reference. getIcon reloads the icon through BackupManager whenever that cache is empty or has
 * been cleared. When the root element is written, the icon is shrunk by scaleIcon and embedded as
 * Base64, unless safe mode is on.
 */
package com.fenmeria.easebackup.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.util.SystemUtils;

import java.lang.ref.SoftReference;

import org.dom4j.Element;

/**
 * installed app backup records.
 *
 */
public class AppHistory extends HistoryList {

	private String packageName;

	private String appName;

	/**
	 * A soft reference lets the system reclaim the cached icon under memory pressure. getIcon then
	 * reloads it and caches it again on demand.
	 */
	private SoftReference<Drawable> iconRef;

	private Context context;

	public AppHistory(Context context, AppInfo appInfo) {
		this(context, appInfo.getPackageName(), appInfo.getAppName());
	}

	public AppHistory(Context context, String packageName, String appName) {
		this.context = context;
		this.packageName = packageName;
		this.appName = appName;
	}

	@Override
	public String getRecordName() {
		return "APP";
	}
	
	@Override
	protected Element createRootElement(boolean safeMode) {
		Element root = super.createRootElement(safeMode);
		root.addAttribute("package", packageName);
		root.addAttribute("appName", appName);
		// add icon attribute
		Drawable icon = scaleIcon(context, getIcon(context));
		// Only bitmap-backed icons can be encoded, so other drawables are skipped. An empty
		// encoding adds no attribute, and AppHistoryReader then falls back to the installed app's
		// icon.
		if (!safeMode && icon instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
			String base64 = SystemUtils.bitmapToBase64(bitmap);
			if (!TextUtils.isEmpty(base64)) {
				root.addAttribute("icon", base64);
			}
		}
		return root;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getAppName() {
		return appName;
	}

	public void setIcon(Drawable icon) {
		iconRef = new SoftReference<Drawable>(icon);
	}

	@Override
	public String getFileName() {
		// Gives the same name as historyFileNameOf, but without its check for an empty name.
		return packageName + ".history";
	}

	@Override
	public DataType getEntryType() {
		return DataType.APP;
	}

	@Override
	public Drawable getIcon(Context context) {
		Drawable icon = null;
		// A null reference and a cleared reference are both treated as a cache miss.
		if (iconRef != null && iconRef.get() != null) {
			icon = iconRef.get();
		} else {
			// load icon
			icon = BackupManager.getInstance(context).getAppIcon(getPackageName());
			// A null icon is not cached, so the next call tries the lookup again.
			if (icon != null) {
				setIcon(icon);
			}
		}
		return icon;
	}

	@Override
	public String getLabel(Context context) {
		return getAppName();
	}

	public static String historyFileNameOf(String packageName) {
		// Null or empty names are rejected, since they would give the bare name ".history".
		if (TextUtils.isEmpty(packageName)) {
			throw new IllegalArgumentException();
		}
		return packageName + ".history";
	}

	static Drawable scaleIcon(Context context, Drawable icon) {
		if (icon instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// Only icons that are both wider and taller than 72 px are scaled, and always to a 72
			// by 72 square. For example, 96x96 becomes 72x72, while 96x48 is left unchanged.
			int SIZE = 72;
			if (w > SIZE && h > SIZE) {
				Bitmap scaledIcon = Bitmap.createScaledBitmap(bitmap, SIZE,
						SIZE, true);
				icon = new BitmapDrawable(context.getResources(), scaledIcon);
			}
		}
		return icon;
	}
}
