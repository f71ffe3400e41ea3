/*
 * Pushes checkbox changes in a record row into the adapter's checked state, using the row position
 * stored as the checkbox tag.
 */
package com.fenmeria.easebackup.cloud;

import android.widget.CompoundButton;

class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

	final CloudRecordAdapter owner;
	
	CheckedChangeListener(CloudRecordAdapter adapter) {
		this.owner = adapter;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Object index = buttonView.getTag();
		if (index instanceof Integer && owner.getCheckedStates() != null) {
			owner.setItemChecked((Integer) index, isChecked);
		} else {
			// The listener is detached so the reset below does not fire it again; with no tag or
			// no stored state the box just goes back to unchecked.
			buttonView.setOnCheckedChangeListener(null);
			buttonView.setChecked(false);
			buttonView.setOnCheckedChangeListener(this);
		}
	}
	
}
