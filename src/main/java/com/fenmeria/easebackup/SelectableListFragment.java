package com.fenmeria.easebackup;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListAdapter;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.ListView;

/**
 * List fragment whose rows can be checked. The checked state lives in the list adapter, a
 * RecordListAdapter. While any row is checked, a contextual action bar shows the restore menu
 * (onCreateRestoreMenu) and, when selection is enabled, a "Select" submenu of selection rules
 * (onCreateSelectionMenu). Ending the action mode unchecks every row.
 */
public abstract class SelectableListFragment extends ListFragment implements ActionMode.Callback {

    private RecordListAdapter<?> recordAdapter;

    private ActionMode actionMode;

    private final CheckStateObserver checkStateObserver = new CheckStateObserver(this);

    /**
     * The adapter must be a RecordListAdapter. The fragment follows its check changes.
     */
    @Override
    public void setListAdapter(ListAdapter adapter) {
        if (recordAdapter != null) {
            recordAdapter.unregisterDataSetObserver(checkStateObserver);
        }
        recordAdapter = (RecordListAdapter<?>) adapter;
        if (recordAdapter != null) {
            recordAdapter.registerDataSetObserver(checkStateObserver);
        }
        super.setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        onListItemClick(position);
    }

    protected void onListItemClick(int position) {
    }

    /**
     * Starts the action mode when a row is checked and ends it when none is. Run by
     * CheckStateObserver after the check changes have settled.
     */
    void updateActionMode() {
        if (!isAdded()) {
            return;
        }
        if (getCheckedItemCount() > 0) {
            if (actionMode == null) {
                actionMode = startActionMode(this);
            }
        } else {
            finishActionMode();
        }
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        boolean res = onCreateRestoreMenu(inflater, menu);
        if (isSelectionEnabled()) {
            SubMenu selectionMenu = menu.addSubMenu(R.string.select);
            selectionMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            onCreateSelectionMenu(inflater, selectionMenu);
            res = true;
        }
        return res;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return onPrepareRestoreMenu(menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return onSelectionItemSelected(item) || onRestoreItemSelected(item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        int count = getRecordAdapterCount();
        for (int i = 0; i < count; i++) {
            if (isItemChecked(i)) {
                setItemChecked(i, false);
            }
        }
    }

    /**
     * Fills the contextual action bar; returns whether there is anything to show.
     */
    protected boolean onCreateRestoreMenu(MenuInflater inflater, Menu menu) {
        return false;
    }

    /**
     * Called once each time the action mode starts.
     */
    protected boolean onPrepareRestoreMenu(Menu menu) {
        return false;
    }

    /**
     * Returns whether the item was handled.
     */
    protected boolean onRestoreItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Whether the action mode gets the "Select" submenu.
     */
    protected boolean isSelectionEnabled() {
        return false;
    }

    protected void onCreateSelectionMenu(MenuInflater inflater, Menu menu) {
    }

    /**
     * Returns whether the item was handled.
     */
    protected boolean onSelectionItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Shown when a selection rule matches nothing.
     */
    protected void showEmptyMessage() {
    }

    /**
     * Number of records that selectUninstalled looks at; by default the rows of the list.
     */
    public int getRecordCount() {
        return getRecordAdapterCount();
    }

    /**
     * Package name of the record at the position, or null (the default, for rows of no package).
     */
    public String getRecordPackageName(int position) {
        return null;
    }

    private int getRecordAdapterCount() {
        return recordAdapter != null ? recordAdapter.getCount() : 0;
    }

    public boolean isSelectable(int position) {
        return recordAdapter.isEnabled(position);
    }

    public boolean isItemChecked(int position) {
        return recordAdapter != null && recordAdapter.isItemChecked(position);
    }

    public void setItemChecked(int position, boolean checked) {
        recordAdapter.setItemChecked(position, checked);
    }

    public int getCheckedItemCount() {
        int checkedCount = 0;
        int count = getRecordAdapterCount();
        for (int i = 0; i < count; i++) {
            if (isItemChecked(i)) {
                checkedCount++;
            }
        }
        return checkedCount;
    }

    /**
     * The checked items, in list order; empty when none is checked.
     */
    public List<Object> getSelectedItems() {
        List<Object> selection = new ArrayList<Object>();
        int count = getRecordAdapterCount();
        for (int i = 0; i < count; i++) {
            if (isItemChecked(i)) {
                selection.add(recordAdapter.getItem(i));
            }
        }
        return selection;
    }

    public void selectAll() {
        int count = getRecordAdapterCount();
        for (int i = 0; i < count; i++) {
            if (isSelectable(i) && !isItemChecked(i)) {
                setItemChecked(i, true);
            }
        }
    }

    /**
     * Replaces the selection with the selectable records whose app is not installed. A message
     * shows when nothing matches.
     */
    public void selectUninstalled() {
        PackageManager pm = getActivity().getPackageManager();
        int len = getRecordCount();
        String packageName;
        for (int i = 0; i < len; i++) {
            if (isSelectable(i)) {
                if (isItemChecked(i)) {
                    setItemChecked(i, false);
                }
                packageName = getRecordPackageName(i);
                if (packageName != null && !isInstalled(pm, packageName)) {
                    setItemChecked(i, true);
                }
            }
        }

        if (getCheckedItemCount() < 1) {
            showEmptyMessage();
        }
    }

    private boolean isInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Redraws the row at the position if it is on screen.
     */
    public void refreshItem(int position) {
        ListView listView = getListView();
        View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (view != null) {
            recordAdapter.getView(position, view, listView);
        }
    }
}
