package com.fenmeria.easebackup;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import org.holoeverywhere.LayoutInflater;

import java.util.List;

/**
 * Base of the list adapters with a checkbox per row. It holds the items, the subset that passes
 * the search filter (what the list shows), and the checked state of each shown position.
 * Subclasses give the row layout and bind a row.
 */
public abstract class RecordListAdapter<T> extends BaseAdapter implements Filterable {
    private Context context;
    private LayoutInflater inflater;

    List<T> items;
    List<T> shownItems;
    SparseBooleanArray checkedStates;

    private Filter filter;

    public RecordListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Replaces the items. The filter is lifted and every check is dropped. Null means no data:
     * the list is empty, filtering is off and there are no check states.
     */
    public void setItems(List<T> items) {
        this.items = items;
        shownItems = items;
        checkedStates = items != null ? new SparseBooleanArray() : null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownItems != null ? shownItems.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(getLayoutId(), parent, false);
        }
        bindView(position, convertView);
        return convertView;
    }

    protected abstract int getLayoutId();

    public abstract void bindView(int position, View view);

    /**
     * Null while there are no items.
     */
    public SparseBooleanArray getCheckedStates() {
        return checkedStates;
    }

    public boolean isItemChecked(int position) {
        return checkedStates != null && checkedStates.get(position);
    }

    /**
     * Needs items (see getCheckedStates). The rows are redrawn and observers told, so the owning
     * list fragment can start or end its action mode.
     */
    public void setItemChecked(int position, boolean checked) {
        checkedStates.put(position, checked);
        notifyDataSetChanged();
    }

    /**
     * Redraws the rows; call on the main thread.
     */
    public void updateItem(int position) {
        notifyDataSetChanged();
    }

    /**
     * Filtering works only once items are set.
     */
    public boolean isFilterEnabled() {
        return items != null;
    }

    /**
     * Keeps the items whose toString() contains the query, ignoring case. A null or empty query
     * shows every item.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new RecordFilter<T>(this);
        }
        return filter;
    }
}
