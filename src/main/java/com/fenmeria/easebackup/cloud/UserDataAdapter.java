/*
 * List adapter for the user data page. setEntries wraps each BackupableEntry in a WrappedEntry
 * bound to the fragment's backupHistory, and bindView fills two extra text views. The extra title
 * shows the local item count for countable types. The subtitle shows, in order of precedence, the
 * disabled reason, the not-backed-up text, the cloud count for countable types, or the backup time
 * summary.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.BackupableEntry;
import com.fenmeria.easebackup.UserDataListAdapter;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

class UserDataAdapter extends UserDataListAdapter {

	final NewUserDataBackupFragment fragment;

	public UserDataAdapter(NewUserDataBackupFragment fragment, Context context) {
		super(context);
		this.fragment = fragment;
	}

	@Override
	public void setEntries(List<BackupableEntry> items) {
		List<BackupableEntry> data = null;
		if (!SystemUtils.isCollectionEmpty(items)) {
			data = new ArrayList<BackupableEntry>();
			for (BackupableEntry e : items) {
				data.add(new NewUserDataBackupFragment.WrappedEntry(fragment, getContext(), e,
						fragment.backupHistory));
			}
		}
		super.setEntries(data);
	}

	@Override
	public void bindView(int position, View view) {
		super.bindView(position, view);
		// The cast relies on items having come through setEntries, which wraps every one.
		NewUserDataBackupFragment.WrappedEntry entry = (NewUserDataBackupFragment.WrappedEntry) getItem(position);

		TextView extraTitle = (TextView) view.findViewById(R.id.extra_title);
		// For a countable type with 30 local items, message_with_parentheses is filled with "30";
		// other types hide the view with GONE, so it takes no space.
		if (entry.isContentCountable()) {
			extraTitle.setVisibility(View.VISIBLE);
			extraTitle.setText(fragment.getString(R.string.message_with_parentheses,
					Integer.toString(entry.getLocalContentCount())));
		} else {
			extraTitle.setVisibility(View.GONE);
		}

		TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
		// For a backed-up countable type with 28 items in the cloud, the subtitle is the cloud
		// count label followed by "28".
		if (!entry.isEnable(getContext())) {
			subtitle.setText(entry.getDisabledReason());
		} else if (!entry.isBackuped()) {
			subtitle.setText(R.string.not_backuped);
		} else if (entry.isContentCountable()) {
			subtitle.setText(fragment.getString(R.string.cloud_content_count)
					+ Integer.toString(entry.getCloudContentCount()));
		} else {
			subtitle.setText(entry.getBackupSummary());
		}
	}
}
