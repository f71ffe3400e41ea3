package com.fenmeria.easebackup;

import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search filter of RecordListAdapter. Matching runs off the main thread on the items as they are
 * when filtering starts; the result replaces the shown items and drops the checks, since the
 * positions change.
 */
class RecordFilter<T> extends Filter {
    final RecordListAdapter<T> adapter;

    RecordFilter(RecordListAdapter<T> adapter) {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        List<T> items = adapter.items;
        List<T> shown = items;
        if (items != null && !TextUtils.isEmpty(constraint)) {
            String query = constraint.toString().toLowerCase(Locale.getDefault());
            shown = new ArrayList<T>();
            for (T item : items) {
                if (String.valueOf(item).toLowerCase(Locale.getDefault()).contains(query)) {
                    shown.add(item);
                }
            }
        }

        FilterResults results = new FilterResults();
        results.values = shown;
        results.count = shown != null ? shown.size() : 0;
        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.shownItems = (List<T>) results.values;
        adapter.checkedStates = adapter.items != null ? new SparseBooleanArray() : null;
        adapter.notifyDataSetChanged();
    }
}
