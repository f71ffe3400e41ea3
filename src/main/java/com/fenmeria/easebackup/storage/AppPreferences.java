/*
 * Reads and writes the app's settings in the default shared preferences, behind one process-wide
 * instance that callers get through getInstance. Some settings use literal string keys and are
 * written by setters here, while others are keyed by resource ids and are only read, with a
 * default for each. Each setter opens a fresh editor and commits it at once. Readers turn stored
 * values into typed results: a cloud provider, a storage type, a locale or a history limit.
 */
package com.fenmeria.easebackup.storage;

import android.content.Context;
import android.text.TextUtils;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.cloud.CloudProvider;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.Locale;

import org.holoeverywhere.preference.PreferenceManagerHelper;
import org.holoeverywhere.preference.SharedPreferences;

public class AppPreferences {

	/**
	 * Created lazily by getInstance and then shared by all callers for the life of the process.
	 */
	private static AppPreferences instance = null;
	private SharedPreferences prefs;
	private Context appContext;

	private AppPreferences(Context context) {
		// Keeps the application context rather than the caller's, so holding the singleton does
		// not hold an activity.
		appContext = context.getApplicationContext();
		prefs = PreferenceManagerHelper.getDefaultSharedPreferences(context);
	}

	/**
	 * Synchronized so two threads cannot each build an instance; only the first caller's context
	 * is ever used.
	 */
	public static synchronized AppPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new AppPreferences(context);
		}
		return instance;
	}

	private android.content.SharedPreferences.Editor getEditor() {
		return prefs.edit();
	}

	public void setDefaultCloudService(CloudProvider cloudService) {
		android.content.SharedPreferences.Editor editor = getEditor();
		// Removing the key makes the getter fall back to its default of -1 and return null.
		if (cloudService == null) {
			editor.remove("default_cloud_service");
		} else {
			editor.putInt("default_cloud_service", cloudService.getId());
		}
		// commit writes synchronously; its boolean result is ignored.
		editor.commit();
	}

	public void setBackupHistoryLimitTipShown(boolean shown) {
		android.content.SharedPreferences.Editor editor = getEditor();
		editor.putBoolean("backup_history_limit_tip_shown", shown);
		editor.commit();
	}

	public CloudProvider getDefaultCloudService() {
		int serviceId = prefs.getInt("default_cloud_service", -1);
		// -1 means unset, so any negative id yields null; an id that fromId rejects is logged and
		// also yields null.
		if (serviceId >= 0) {
			try {
				return CloudProvider.fromId(serviceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public boolean isBackupContactsHdAvatar() {
		return prefs.getBoolean(R.id.backup_contacts_hd_avtar, false);
	}

	public boolean isContactsIgnoringSetting() {
		return prefs.getBoolean(R.id.contacts_ignoring_setting, true);
	}

	public boolean isContactsBackupFilter() {
		return prefs.getBoolean(R.id.contacts_backup_filter, true);
	}
	
	public boolean isAutoBackup() {
		return prefs.getBoolean(R.id.auto_backup, false);
	}

	public boolean isIgnoreAppCache() {
		return prefs.getBoolean(R.id.ignore_app_cache, false);
	}

	public boolean isBackupHistoryLimitTipShown() {
		return prefs.getBoolean("backup_history_limit_tip_shown", false);
	}

	public StorageType getBackupPath() {
		// The preference stores the ordinal of the chosen storage type as a string
		String value = prefs.getString(R.id.backup_path_chooser, null);
		if (value != null) {
			// For example "1" returns StorageType.values()[1]; a value that is not a number throws
			// NumberFormatException to the caller.
			return StorageType.values()[Integer.parseInt(value)];
		}
		return null;
	}

	public Locale getDefaultLanguage() {
		Locale res = SystemUtils.parseLocale(prefs.getString("default_language", null));
		// If the stored string is absent or parses to null, the device's default locale is used.
		if (res == null) {
			res = Locale.getDefault();
		}
		return res;
	}

	public void setDefaultLanguage(String language) {
		android.content.SharedPreferences.Editor editor = getEditor();
		editor.putString("default_language", language);
		editor.commit();
	}

	public boolean isDefaultSmsAppTipShown() {
		return prefs.getBoolean("default_sms_app_tip_shown", false);
	}

	public void setDefaultSmsAppTipShown(boolean shown) {
		android.content.SharedPreferences.Editor editor = getEditor();
		editor.putBoolean("default_sms_app_tip_shown", shown);
		editor.commit();
	}
	
	public int getMaxBackupHistory() {
		final String max_backup_history = prefs.getString(R.id.max_backup_history, null);
		// For example "5" returns 5, while null, "" or "abc" fall through to Integer.MAX_VALUE.
		if(!TextUtils.isEmpty(max_backup_history)){
			try{
				return Integer.parseInt(max_backup_history);
			}catch (NumberFormatException e) {
			}
		}
		return Integer.MAX_VALUE;
	}
	
	public int getMinBackupHistory(){
		return 1;
	}
	
	public boolean isInterruptWhenWifiDisconnected(){
		return prefs.getBoolean(R.id.interrupt_when_wifi_disconnected, true);
	}
}
