package com.fenmeria.easebackup;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.AppInfo;

import java.util.List;

/**
 * A list of installed apps to back up, loaded by the subclass's loader (started here) into a
 * RecordListAdapter of AppInfo. While rows are checked, the action mode shows the backup action,
 * the backup mode (APK, APK and data, data; the data modes need root) and the subclass's selection
 * rules. A click on a row shows its details, a long press the app's info.
 */
public abstract class AppBackupListFragment extends SelectableListFragment implements LoaderManager.LoaderCallbacks<List<AppInfo>> {

    private int backupMode = AppEntry.buildBackupMode(true, false);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(getLoaderId(), null, this);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showAppInfo(position);
                return true;
            }
        });
    }

    public int getLoaderId() {
        return 65282;
    }

    /**
     * The AppEntry backup mode bits the user picked.
     */
    public int getBackupMode() {
        return backupMode;
    }

    /**
     * Unchecks every row and ends the action mode.
     */
    public void clearSelection() {
        int count = getRecordCount();
        for (int i = 0; i < count; i++) {
            if (isItemChecked(i)) {
                setItemChecked(i, false);
            }
        }
        finishActionMode();
    }

    public SparseBooleanArray getCheckedItemPositions() {
        SparseBooleanArray states = new SparseBooleanArray();
        int count = getRecordCount();
        for (int i = 0; i < count; i++) {
            if (isItemChecked(i)) {
                states.put(i, true);
            }
        }
        return states;
    }

    @Override
    public String getRecordPackageName(int position) {
        return ((AppInfo) getListAdapter().getItem(position)).getPackageName();
    }

    @Override
    protected void onListItemClick(int position) {
        showDetail(position);
    }

    protected void showDetail(int position) {
    }

    /**
     * A long press on a row: the app's info and actions.
     */
    protected void showAppInfo(int position) {
    }

    @Override
    protected boolean onCreateRestoreMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.cab_app_backup_actions, menu);
        boolean rooted = ((EaseBackupApplication) getActivity().getApplication()).hasRootAccess(true);
        menu.findItem(R.id.backup_apk_and_data).setEnabled(rooted);
        menu.findItem(R.id.backup_data).setEnabled(rooted);
        return true;
    }

    @Override
    protected boolean isSelectionEnabled() {
        return true;
    }

    @Override
    protected void onCreateSelectionMenu(MenuInflater inflater, Menu menu) {
        inflateSelectionMenu(inflater, menu);
    }

    protected void inflateSelectionMenu(MenuInflater inflater, Menu menu) {
    }

    @Override
    protected boolean onRestoreItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.backup_apk:
        case R.id.backup_apk_and_data:
        case R.id.backup_data:
            item.setChecked(true);
            backupMode = AppEntry.buildBackupMode(item.getItemId() != R.id.backup_data,
                    item.getItemId() != R.id.backup_apk);
            return true;
        default:
            return onActionItemSelected(item);
        }
    }

    /**
     * An item of the action mode other than the backup mode; returns whether it was handled.
     */
    protected boolean onActionItemSelected(MenuItem item) {
        return false;
    }
}
