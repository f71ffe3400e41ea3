/*
 * Forwards a row checkbox toggle to the adapter's checked state, keyed by the row position stored
 * in the checkbox tag.
 */
package com.fenmeria.easebackup;

import android.widget.CompoundButton;

class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final CheckableRecordAdapter adapter;

    CheckedChangeListener(CheckableRecordAdapter checkableRecordAdapter) {
        adapter = checkableRecordAdapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object tag = buttonView.getTag();
        if (tag instanceof Integer && adapter.getCheckedStates() != null) {
            adapter.setItemChecked((Integer) tag, isChecked);
        } else {
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(false);
            buttonView.setOnCheckedChangeListener(this);
        }
    }
}
