/*
 * Restores Wi-Fi networks from a backup XML file: every Network element is turned into a
 * WifiConfiguration, added through WifiManager and enabled, then the configuration is saved.
 * cachedResult holds whatever execute returns on each path.
 */
package com.fenmeria.easebackup.action;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.storage.BackupHistoryManager;
import com.fenmeria.easebackup.data.WifiNetworkConfig;
import com.fenmeria.easebackup.history.BackupFile;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/*
 * 用于实现WiFi还原功能
 *
 */
public class WifiRestoreAction extends RestoreAction {
	private ActionResult cachedResult;

	@Override
	protected ActionResult execute(Context context, Bundle arguments) {
        BackupFile file = arguments.getParcelable("extra_backup_file");
        // A missing file and an unreadable document give the same failure title with different
        // messages.
        if (file == null || !file.exists()) {
        	this.cachedResult = new ActionResultBuilder(context)
	    		.setResultCode(ResultCode.EXCEPTION_OCCURRED)
	    		.setTitleRes(R.string.restore_action_failed)
	    		.setMessageRes(R.string.backup_file_not_found)
	    		.build();
            return this.cachedResult;
        }
		publishProgress(new Progress(1)
	        .setMessage(context.getString(R.string.msg_restroring)));
		Document document = BackupHistoryManager.readDocumentSafe(file.getFile());
		if(document == null) {
			this.cachedResult = new ActionResultBuilder(context)
	    		.setResultCode(ResultCode.EXCEPTION_OCCURRED)
	    		.setTitleRes(R.string.restore_action_failed)
	    		.setMessageRes(R.string.data_corruption)
	    		.build();
			return this.cachedResult;
		}
		
		// The // path matches Network elements at any depth; finding none is treated as corrupt
		// data.
		List<?> nodes = document.selectNodes("//" + "Network");		
		if(SystemUtils.isCollectionEmpty(nodes)) {
			this.cachedResult = new ActionResultBuilder(context)
				.setResultCode(ResultCode.EXCEPTION_OCCURRED)
				.setTitleRes(R.string.restore_action_failed)
				.setMessageRes(R.string.data_corruption)
				.build();
			return this.cachedResult;
		}
		
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		// Turns false once any network is rejected; later networks are still tried, and the run
		// then ends as EXCEPTION_OCCURRED.
		boolean added = true;
		for(Object node: nodes) {	
			// Cancellation is checked before each network; once seen, the loop stops and networks
			// not yet reached are not added.
			if(isCancelled()) {
				break;
			}		
			WifiNetworkConfig config = new WifiNetworkConfig((Element) node);
			WifiConfiguration wifiConfiguration = config.toWifiConfiguration();
			int netId = wifiManager.addNetwork(wifiConfiguration);								
			// -1: the system did not take the network (for one, Wi-Fi is not on yet)
			if (netId == -1) {
				added = false;
				continue;
			}
			// enabled without disabling the networks restored before it
			wifiManager.enableNetwork(netId, false);
		}
		
		// A cancelled run skips saveConfiguration and reports CANCELLED, even if every network was
		// added.
		if(this.isCancelled()) {
			this.cachedResult = new ActionResultBuilder(context)
    			.setResultCode(ResultCode.CANCELLED)
				.setTitleRes(R.string.action_cancelled)
	    		.build();
		} else {
			// saveConfiguration runs after a full pass whether or not every network was added.
			wifiManager.saveConfiguration();
			this.cachedResult = new ActionResultBuilder(context)
	    		.setResultCode(added ? ResultCode.FINISHED : ResultCode.EXCEPTION_OCCURRED)
	    		.setTitleRes(added ? R.string.restore_action_finished : R.string.restore_action_failed)
	    		.build();
		}
		return this.cachedResult;
	}

}
