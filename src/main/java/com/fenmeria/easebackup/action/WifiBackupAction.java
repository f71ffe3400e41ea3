/*
 * Backs up Wi-Fi networks with root: the first supplicant config file found on the device is
 * copied into the cache dir, parsed into network entries, and written as XML to a timestamped file
 * under backup_path, which is then wrapped in a WifiRecord for the history result. cachedResult
 * carries a copy failure from copyConfigFile back to execute, so a file that exists but cannot be
 * read is reported apart from no file at all. Every outcome is built with
 * HistoryActionResultBuilder.
 */
package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.fenmeria.easebackup.EaseBackupApplication;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.data.WifiConfigParser;
import com.fenmeria.easebackup.data.WifiNetworkConfig;
import com.fenmeria.easebackup.history.WifiRecord;
import com.fenmeria.easebackup.util.SystemUtils;
import com.superuser.shell.ShellHelper;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 用于备份wifi配置
 *
 */
public class WifiBackupAction extends BundleAction {
	private ActionResult cachedResult;
	private File backupPath;

	@Override
	protected ActionResult execute(Context context, Bundle arguments) {
		this.backupPath = (File)arguments.getSerializable("backup_path");
		// Cleared at each run so a copy failure from an earlier run cannot be returned now.
		cachedResult = null;
		if (backupPath == null) {
			return new HistoryActionResultBuilder(context)
				.setResultCode(ResultCode.EXCEPTION_OCCURRED)
				.setTitleRes(R.string.backup_action_failed)
				.setMessageRes(R.string.external_storage_unavaliable)
				.build();
		}
			
		// A mode-1 progress with no value set shows 0% with the backing-up message.
		publishProgress(new Progress(1)
		    .setMessage(context.getString(R.string.msg_backuping)));
		
		EaseBackupApplication app = (EaseBackupApplication)context.getApplicationContext();
		// Root is checked after the storage path, so a missing backup_path is reported even on
		// devices without root.
		if (!app.hasRootAccess(true)) {
			return new HistoryActionResultBuilder(context)
				.setResultCode(ResultCode.EXCEPTION_OCCURRED)
				.setTitleRes(R.string.failed_to_backup_wifi_config)
				.setMessageRes(R.string.root_access_denied)
				.build();
		}
		
		// 复制配置文件
		BackupManager backupManager = BackupManager.getInstance(context);
		File cacheDir = backupManager.getDefaultCacheDir();
		File config = null;
		
		// Candidate paths are tried in a fixed order and only the first that exists is copied; if
		// that copy fails, later paths are not tried and cachedResult reports the failure.
		if(ShellHelper.fileExists("/data/misc/wifi/wpa_supplicant.conf", true)) {
			if (copyConfigFile(context, "/data/misc/wifi/wpa_supplicant.conf", cacheDir)) {
				config = new File(cacheDir, new File("/data/misc/wifi/wpa_supplicant.conf").getName());
			}
		} else if (ShellHelper.fileExists("/data/misc/wifi/bcm_supp.conf", true)) {
			if (copyConfigFile(context, "/data/misc/wifi/bcm_supp.conf", cacheDir)) {
				config = new File(cacheDir, new File("/data/misc/wifi/bcm_supp.conf").getName());
			}
		} else if (ShellHelper.fileExists("/data/wifi/bcm_supp.conf", true)) {
			if (copyConfigFile(context, "/data/wifi/bcm_supp.conf", cacheDir)) {
				config = new File(cacheDir, new File("/data/wifi/bcm_supp.conf").getName());
			}
		} else if (ShellHelper.fileExists("wpa.conf", true)) {
			if (copyConfigFile(context, "wpa.conf", cacheDir)) {
				config = new File(cacheDir, new File("wpa.conf").getName());
			}
		}
		if(config != null && config.exists()) {
			List<WifiNetworkConfig> configurations;
			// The cached copy is deleted even when parsing throws.
			try {
				configurations = WifiConfigParser.parse(config);
			} finally {
				config.delete();
			}
			// A config that yields no networks is reported as no access point found.
			if(SystemUtils.isCollectionEmpty(configurations)) {
				return new HistoryActionResultBuilder(context)
					.setResultCode(ResultCode.EXCEPTION_OCCURRED)
					.setTitleRes(R.string.failed_to_backup_wifi_config)
					.setMessageRes(R.string.none_of_wifi_access_point_found)
					.build();
			}
			
			// Each network adds one child element under a single Wi-Fi root element.
			Element rootElement = DocumentHelper.createElement("Wi-Fi");
			Document document = DocumentHelper.createDocument(rootElement);
			for(WifiNetworkConfig network: configurations) {
				rootElement.add(network.toElement());
			}
			
			File destFile = new File(backupPath, buildBackupFileName());

            try {
                SystemUtils.writeEncodedXml(document, destFile);
            } catch (IOException e) {
                e.printStackTrace();
	            return new HistoryActionResultBuilder(context)
	                .setResultCode(ResultCode.EXCEPTION_OCCURRED)
	                .setTitleRes(R.string.failed_to_backup_wifi_config)
	                .setMessageRes(R.string.sdcard_unavliable_or_insufficient_space)
	                .build();
            }

            WifiRecord history = new WifiRecord(context);
			history.addBackupFile(destFile);
			
			return new HistoryActionResultBuilder(context)
				.setResultCode(ResultCode.FINISHED)
				.setTitleRes(R.string.backup_action_finished)
				.setHistory(history)
				.build();
		} else if (cachedResult != null) {
			// the config file was found but could not be copied
			return cachedResult;
		} else {
			return new HistoryActionResultBuilder(context)
				.setResultCode(ResultCode.EXCEPTION_OCCURRED)
				.setTitleRes(R.string.failed_to_backup_wifi_config)
				.setMessageRes(R.string.wifi_config_not_found)
				.build();
		}
	}
	
	private boolean copyConfigFile(Context context, 
			String from,
			File to) {
		// The copy keeps the source's file name, so /data/misc/wifi/wpa_supplicant.conf lands at
		// <cacheDir>/wpa_supplicant.conf, the path execute then checks.
		boolean succeed = SystemUtils.copyWithBusybox(context, from, new File(to, new File(from).getName()).getAbsolutePath(), true);
        if (!succeed) {
            cachedResult =  new HistoryActionResultBuilder(context)
                .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                .setTitleRes(R.string.failed_to_backup_wifi_config)
                .setMessageRes(R.string.failed_to_read_wifi_config_file)
                .build();
        }
		return succeed;
	}
	
	/**
	 * Builds wifi_ plus a 14-digit local-time stamp plus .dat, so two backups within the same
	 * second get the same name.
	 */
	private String buildBackupFileName() {
		CharSequence time = DateFormat.format("yyyyMMddkkmmss", new Date());
		StringBuilder sb = new StringBuilder(64);
		sb.append("wifi_").append(time).append(".dat");
		return sb.toString();
	}
	
}
