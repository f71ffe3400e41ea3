package com.fenmeria.easebackup.schedules;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fenmeria.easebackup.BackupAppAdapter;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.AppInfo;

import java.util.List;

/**
 * The picker's app rows. The list view keeps the checked state (multiple choice mode); a row's
 * check box only shows it, so a click anywhere on the row toggles it.
 */
class AppPickerAdapter extends BackupAppAdapter {

    private final ListView listView;

    AppPickerAdapter(Context context, ListView listView) {
        super(context);
        this.listView = listView;
    }

    /**
     * null clears the list.
     */
    void setData(List<AppInfo> data) {
        setItems(data);
    }

    /**
     * The list view has already toggled the row before its click listener runs, so this only
     * redraws the check box.
     */
    void toggleItem(int position) {
        updateItem(position);
    }

    @Override
    public void bindView(int position, View view) {
        super.bindView(position, view);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(listView.isItemChecked(position));
        checkBox.setClickable(false);
    }
}
