/*
 * Writes a row checkbox's new state into BackupRecordAdapter at the position stored as its tag,
 * and reverts the checkbox to unchecked, without re-firing itself, when there is no Integer tag or
 * the adapter keeps no check states.
 */
package com.fenmeria.easebackup.cloud;

import android.widget.CompoundButton;

class RecordCheckListener implements CompoundButton.OnCheckedChangeListener {
	
	final BackupRecordAdapter adapter;
	
	RecordCheckListener(BackupRecordAdapter adapter) {
		this.adapter = adapter;
	}
	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Object tag = buttonView.getTag();
		if (tag instanceof Integer) {
			int position = ((Integer) tag).intValue();
			if (adapter.getCheckedStates() != null) {
				adapter.setItemChecked(position, isChecked);
				return;
			}
		}
		buttonView.setOnCheckedChangeListener(null);
		buttonView.setChecked(false);
		buttonView.setOnCheckedChangeListener(this);
	}
}
