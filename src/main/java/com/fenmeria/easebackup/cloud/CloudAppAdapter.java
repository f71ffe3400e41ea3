/*
 * List adapter for the app page of the cloud backup screen. setItems wraps each AppEntry in a
 * CloudAppEntry that is resolved against the parent fragment's backupHistory. bindView then fills
 * each row's subInfo line with either a status label or the backup time summary.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenmeria.easebackup.BackupAppAdapter;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

class CloudAppAdapter extends BackupAppAdapter {

	final NewAppBackupFragment parent;

	public CloudAppAdapter(NewAppBackupFragment parent, Context context) {
		super(context);
		this.parent = parent;
	}

	/**
	 * A null or empty list is passed on as null. Otherwise every element must be an AppEntry, or
	 * the cast throws ClassCastException.
	 */
	@Override
	public synchronized void setItems(List<AppInfo> list) {
		List<AppInfo> data = null;
		if (!SystemUtils.isCollectionEmpty(list)) {
			data = new ArrayList<AppInfo>();
			for (AppInfo info : list) {
				AppEntry appEntry = (AppEntry) info;
				data.add(new CloudAppEntry(getContext(), appEntry, parent.backupHistory));
			}
		}
		super.setItems(data);
	}

	@Override
	public void bindView(int position, View view) {
		super.bindView(position, view);
		TextView subInfo = (TextView) view.findViewById(R.id.subInfo);
		CloudAppEntry entry = (CloudAppEntry) getItem(position);

		if (entry != null) {
			BackupState status = entry.getStatus();
			// Rows that are not backed up, or whose version differs, show the status label; only
			// BACKUPED rows show the formatted backup time.
			if (status != BackupState.BACKUPED) {
				subInfo.setText(status.getLabel(getContext()));
			} else {
				subInfo.setText(entry.getBackupSummary());
			}
		}
	}

}
