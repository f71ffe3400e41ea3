/*
 * Turns HistoryList records into BackupRecordItem rows for the cloud backup list of
 * CloudBackupListFragment and binds each row to a layout with an icon, titles and a checkbox.
 * setRecords filters and wraps the records, then hands them to the base adapter's setItems.
 * bindView reads an item back by position, fills the row's views and wires its checkbox to one
 * shared RecordCheckListener, which writes the check state back into the adapter by position.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.RecordListAdapter;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.history.CountedHistory;
import com.fenmeria.easebackup.history.DataTypeHistory;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.history.TypedHistory;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying backup/restore record in a list
 * 
 * @ClassName: BackupRecordAdapter
 * 
 */
class BackupRecordAdapter extends RecordListAdapter<BackupRecordItem> {

	private String dateFormat = "yyyy-MM-dd kk:mm";

	final CloudBackupListFragment owner;
	/**
	 * One listener serves every row's checkbox; it finds the row through the position that
	 * bindView stores as the checkbox tag.
	 */
	private CompoundButton.OnCheckedChangeListener listener = new RecordCheckListener(this);

	public BackupRecordAdapter(CloudBackupListFragment owner, Context context) {
		super(context);
		this.owner = owner;
	}

	/**
	 * Sets displayed data
	 * 
	 * @param results
	 */
	public void setRecords(final List<HistoryList> results) {
		List<BackupRecordItem> items = new ArrayList<BackupRecordItem>();
		if (!SystemUtils.isCollectionEmpty(results)) {
			for (HistoryList record : results) {
				// Records with no entries are skipped because both BackupRecordItem and bindView
				// read getRecord(0).
				if (record.getRecordCount() >= 1) {
					items.add(new BackupRecordItem(owner, this.getContext(), record));
				}
			}
		}
		setItems(items);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.backup_record_info_with_checkbox;
	}

	@Override
	public void bindView(int position, View convertView) {
		BackupRecordItem item = (BackupRecordItem) getItem(position);
		HistoryList record = item.getRecord();
		// Every displayed record must be a DataTypeHistory, or this cast throws
		// ClassCastException.
		DataType type = ((DataTypeHistory) record).getEntryType();

		((ImageView) convertView.findViewById(R.id.icon))
				.setImageDrawable(record.getIcon(this.getContext()));

		// Only the first entry decides whether the extra title appears; setRecords ensures that at
		// least one entry exists.
		TypedHistory first = (TypedHistory) record.getRecord(0);
		TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
		tvTitle.setText(type.getLabel(this.getContext()));
		TextView tvExtraTitle = (TextView) convertView
				.findViewById(R.id.extra_title);
		// Rows are recycled, so the extra title has to be hidden when the first entry has no
		// count, or a previous row's count would stay visible.
		if (first instanceof CountedHistory) {
			tvExtraTitle.setVisibility(View.VISIBLE);
			tvExtraTitle.setText(getContext().getString(R.string.message_with_parentheses, ((CountedHistory) first).getItemCount()));
		} else {
			tvExtraTitle.setVisibility(View.GONE);
		}
		
		TextView tvDescription = (TextView) convertView
				.findViewById(R.id.subtitle);
		// Countable items show the content-count label followed by the number, e.g. the label then
		// 12; other items show the formatted time of their first record.
		if (item.isCountable()) {
			tvDescription.setText(owner
					.getString(R.string.local_content_count)
					+ Integer.toString(item.getItemCount()));
		} else {
			tvDescription.setText(item.getDescription());
		}
		
		TextView tvInfo = (TextView) convertView.findViewById(R.id.extraInfo);
		tvInfo.setVisibility(View.GONE);

		CheckBox cbCheck = (CheckBox) convertView.findViewById(R.id.checkbox);
		// The position tag is how RecordCheckListener maps a checkbox change back to an item.
		cbCheck.setTag(position);
		// The listener is detached before setChecked so that restoring a recycled checkbox's saved
		// state does not fire RecordCheckListener and overwrite the state of another position.
		cbCheck.setOnCheckedChangeListener(null);
		cbCheck.setChecked(isItemChecked(position));
		cbCheck.setOnCheckedChangeListener(listener);
	}

}
