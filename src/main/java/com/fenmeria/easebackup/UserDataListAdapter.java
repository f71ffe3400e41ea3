/*
 * Fills one row per BackupableEntry: an icon from a DataTypeHistory built for the entry's type,
 * the type's label as the title, and a checkbox that shows the adapter's check state for that
 * position. Row views are recycled, so every bind rewrites all three views.
 */
package com.fenmeria.easebackup;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeria.easebackup.data.BackupableEntry;
import com.fenmeria.easebackup.history.DataTypeHistory;

import java.util.List;

/**
 * Kinds of user data, one checkable row each with the kind's icon and label; subclasses fill in
 * the row's other texts.
 */
public class UserDataListAdapter extends RecordListAdapter<BackupableEntry> {
    private final CompoundButton.OnCheckedChangeListener checkedListener = new RecordListCheckedChangeListener(this);

    public UserDataListAdapter(Context context) {
        super(context);
    }

    public void setEntries(List<BackupableEntry> entries) {
        setItems(entries);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.backup_record_info_with_checkbox;
    }

    @Override
    public void bindView(int position, View view) {
        BackupableEntry entry = getItem(position);
        ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(
                new DataTypeHistory(entry.getEntryType()).getIcon(getContext()));
        ((TextView) view.findViewById(R.id.title)).setText(entry.getEntryType().getLabel(getContext()));
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        // The row position rides in the tag, so a recycled checkbox always carries its current
        // position.
        checkBox.setTag(position);
        // Detach the listener first: setChecked on a recycled view would otherwise report a check
        // change the user never made. It is attached again once the state is shown.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isItemChecked(position));
        checkBox.setOnCheckedChangeListener(checkedListener);
    }
}
