/*
 * Adapts cloud app histories into checkable list rows. setRecords wraps each history that has a
 * record into a CloudRecordItem, and bindView fills a row with icon, name, install status and the
 * first backup's label. Row checkboxes carry their position as tag and report through one shared
 * CheckedChangeListener.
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
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.AppHistory;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

class CloudRecordAdapter extends RecordListAdapter<CloudRecordItem> {

	private String dateFormatPattern;
	private CompoundButton.OnCheckedChangeListener checkedChangeListener;

	public CloudRecordAdapter(Context context) {
		super(context);
		this.dateFormatPattern = "yyyy-MM-dd kk:mm";
		this.checkedChangeListener = new CheckedChangeListener(this);
	}

	public void setRecords(List<HistoryList> histories) {
		// A null or empty list returns without calling setItems, so the previous items stay shown.
		if (!SystemUtils.isCollectionEmpty(histories)) {
			List<CloudRecordItem> items = new ArrayList<CloudRecordItem>();
			for (HistoryList record : histories) {
				// Histories with no records are skipped because CloudRecordItem and bindView read
				// record 0.
				if (record.getRecordCount() >= 1) {
					items.add(new CloudRecordItem(getContext(), (AppHistory) record));
				}
			}
			setItems(items);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.backup_record_info_with_checkbox;
	}

	@Override
	public void bindView(int position, View view) {
		CloudRecordItem item = this.getItem(position);
		AppHistory record = item.getRecord();
		
		((ImageView) view.findViewById(R.id.icon)).setImageDrawable(record.getIcon(getContext()));
		AppBackupRecord backup = (AppBackupRecord) record.getRecord(0);
		((TextView) view.findViewById(R.id.title)).setText(record.getAppName());
		((TextView) view.findViewById(R.id.subtitle)).setText(item.getStatus().getText(getContext()));
		((TextView) view.findViewById(R.id.extraInfo)).setText(getContext().getString(R.string.message_with_parentheses, backup.formatLabel(false)));
		CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
		// The tag tells CheckedChangeListener which position this recycled row now shows.
		checkbox.setTag(position);
		// The listener is detached while the box is set from stored state, so binding does not
		// write a change back for the row.
		checkbox.setOnCheckedChangeListener(null);
		checkbox.setChecked(isItemChecked(position));
		checkbox.setOnCheckedChangeListener(checkedChangeListener);
	}
	
}
