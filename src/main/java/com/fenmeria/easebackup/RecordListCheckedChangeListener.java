/*
 * Forwards a checkbox change to the adapter, at the position stored in the box's tag.
 */
package com.fenmeria.easebackup;

import android.widget.CompoundButton;

class RecordListCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final RecordListAdapter<?> adapter;

    RecordListCheckedChangeListener(RecordListAdapter<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object tag = buttonView.getTag();
        // Without an integer tag or a checked-state store, the change cannot be recorded, so the
        // box is forced back to unchecked.
        if (tag instanceof Integer && adapter.getCheckedStates() != null) {
            adapter.setItemChecked((Integer) tag, isChecked);
        } else {
            // reset the checkbox without notifying this listener
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(false);
            buttonView.setOnCheckedChangeListener(this);
        }
    }
}
