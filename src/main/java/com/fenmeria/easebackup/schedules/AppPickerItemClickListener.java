/*
 * Passes each row click in the app picker's list to the dialog's adapter, which toggles the row at
 * the clicked position.
 */
package com.fenmeria.easebackup.schedules;

import android.view.View;
import android.widget.AdapterView;

class AppPickerItemClickListener implements AdapterView.OnItemClickListener {

	final AppPickerDialog picker;
	
	AppPickerItemClickListener(AppPickerDialog picker) {
		this.picker = picker;
	}
	
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.picker.adapter.toggleItem(position);
    }
}
