/*
 * Shows the app backup list and turns the checked groups into restore actions. Once the activity
 * exists, it sets up an AppRecordAdapter and starts an AppRecordLoader for USER_APP groups sorted
 * by date. Each loaded group becomes a cursor that reports position changes back here, so only
 * that row is redrawn. Selection commands check rows by install state, and the restore menu sets
 * restoreMode. restoreSelected then builds one AppRestoreIntent per checked row and hands the list
 * to WorkerService before opening the progress screen. A search view filters the adapter, and the
 * query is reapplied after each reload.
 */
package com.fenmeria.easebackup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.fenmeria.easebackup.action.AppRestoreAction;
import com.fenmeria.easebackup.data.RestoreIntent.AppRestoreIntent;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.AppHistory;
import com.fenmeria.easebackup.history.HistoryCursor;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.history.InstallState;
import com.fenmeria.easebackup.history.PositionListener;
import com.fenmeria.easebackup.history.SelectionListener;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.Toast;

/**
 * The host activity must implement SelectionListener. As a PositionListener, this fragment
 * receives version changes from the cursors it passes to the adapter.
 */
public class AppRestoreFragment extends SelectableListFragment implements LoaderManager.LoaderCallbacks<List<HistoryList>>,
        OnActionExpandListener, OnQueryTextListener, PositionListener {

    /**
     * Created in onActivityCreated. It is null before then, which the loader callbacks and
     * getRecordCount check for.
     */
    private AppRecordAdapter adapter;

    /**
     * The host activity, which is told which cursor was clicked.
     */
    private SelectionListener groupSelectListener;

    /**
     * The current non-empty query, or null. It is kept so that a finished load can filter the new
     * items again.
     */
    private String searchQuery;

    /**
     * rooted is read from the application on the first menu preparation only. menuPrepared records
     * that this read has happened.
     */
    private boolean rooted = false;
    private boolean menuPrepared = false;
    // -60876: restore whatever parts each backup record contains
    private int restoreMode = -60876;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        try {
            // The cast fails at once if the host does not implement SelectionListener, and the
            // exception is rethrown with the activity's name.
            groupSelectListener = (SelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement RecordGroupSelectListener");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new AppRecordAdapter(this, getActivity());
        setListAdapter(adapter);
        // The list stays hidden until onLoadFinished shows it.
        setListShown(false);
        setEmptyText(getString(R.string.none_of_backup_found));

        // No arguments are passed because onCreateLoader builds its own bundle. An existing loader
        // with this id is reused instead of created again.
        getLoaderManager().initLoader(65281, null, this);

        getListView().setFastScrollEnabled(true);
    }

    @Override
    protected void onListItemClick(int position) {
        if (groupSelectListener != null) {
            // Passes the clicked row's cursor, not its position.
            groupSelectListener.onSelectionChanged(adapter.getItem(position));
        }
    }

    @Override
    protected boolean onRestoreItemSelected(MenuItem item) {
        boolean res = true;

        switch (item.getItemId()) {
        case R.id.restore:
            restoreSelected();
            break;

        case R.id.mode_default:
        case R.id.apk_and_data:
        case R.id.only_apk:
        case R.id.only_data:
            // The check state is toggled by hand. Checking a mode item sets restoreMode from it,
            // while unchecking leaves the previous mode in place.
            item.setChecked(!item.isChecked());
            if (item.isChecked()) {
                restoreMode = modeFromMenuItem(item);
            }
            res = false;
            break;

        default:
            res = super.onRestoreItemSelected(item);
            break;
        }

        return res;
    }

    /**
     * mode_default maps to -60876. Any unknown id falls back to the APK-only encoding.
     */
    private int modeFromMenuItem(MenuItem item) {
        int mode;

        switch (item.getItemId()) {
        case R.id.mode_default:
            mode = -60876;
            break;
        case R.id.apk_and_data:
            mode = AppRestoreAction.encodeRestoreMode(true, true);
            break;
        case R.id.only_apk:
            mode = AppRestoreAction.encodeRestoreMode(true, false);
            break;
        case R.id.only_data:
            mode = AppRestoreAction.encodeRestoreMode(false, true);
            break;

        default:
            mode = AppRestoreAction.encodeRestoreMode(true, false);
        }

        return mode;
    }

    /**
     * An empty selection does nothing. Otherwise each checked row's cursor is turned into one
     * restore intent.
     */
    private void restoreSelected() {
        List<Object> selection = getSelectedItems();
        if (!SystemUtils.isCollectionEmpty(selection)) {
            // Put group in and start
            ArrayList<AppRestoreIntent> restoreList = new ArrayList<AppRestoreIntent>();
            AppBackupRecord record;
            AppRestoreIntent restoreIntent;
            boolean doApkRestore;
            boolean doDataRestore;
            for (Object obj : selection) {
                // The cursor's current record is used, so a version picked in the detail dialog is
                // what gets restored. Rows without a current record are skipped.
                record = (AppBackupRecord) ((HistoryCursor) obj).getCurrentRecord();
                if (record != null) {
                    restoreIntent = (AppRestoreIntent) record.createRestoreIntent();
                    // In default mode, each part is restored only if the record holds it: an APK
                    // backup with no data backup gives apk=true and data=false. In any other mode,
                    // both flags come from restoreMode for every record, whatever parts it has.
                    if (restoreMode == -60876) {
                        doApkRestore = record.getApkBackup() != null;
                        doDataRestore = record.getDataBackup() != null;
                    } else {
                        doApkRestore = AppRestoreAction.hasApkFlag(restoreMode);
                        doDataRestore = AppRestoreAction.hasDataFlag(restoreMode);
                    }
                    restoreIntent.setRestoreFlags(doApkRestore, doDataRestore);
                    restoreList.add(restoreIntent);
                }
            }

            // The analytics label is "DEFAULT", or else the flags as described by SystemUtils.
            if (restoreMode == -60876) {
                EasyTracker.getTracker().sendEvent("Local Backup", "Restore App", "DEFAULT", null);
            } else {
                EasyTracker.getTracker().sendEvent("Local Backup", "Restore App", SystemUtils.describeBackupFlags(restoreMode), null);
            }

            // Runs even when no checked row had a current record, in which case the list is empty.
            runActions(restoreList);
        }
    }

    /**
     * Hands the actions to WorkerService under "extra_action_list" and opens the progress screen.
     */
    protected void runActions(ArrayList<? extends Parcelable> actions) {
        // The service receives the actions through its start intent. The progress activity is
        // started with no extras.
        Intent serviceIntent = new Intent(getActivity(), WorkerService.class);
        serviceIntent.putParcelableArrayListExtra("extra_action_list", actions);
        getActivity().startService(serviceIntent);

        Intent intent = new Intent(getActivity(), ActionProgressActivity.class);
        getActivity().startActivity(intent);
    }

    @Override
    protected boolean onSelectionItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Each known command returns true. Unknown ids return false, leaving them to other
        // handlers.
        case R.id.select_all:
            selectAll();
            break;
        case R.id.select_uninstalled_app:
            selectUninstalled();
            break;
        case R.id.select_updatable_items:
            selectUpdatableItems();
            break;
        case R.id.select_recommends:
            selectRecommends();
            break;
        default:
            return false;
        }

        return true;
    }

    @Override
    protected void showEmptyMessage() {
        Toast.makeText(getActivity(), R.string.none_of_qualified_objects_found, Toast.LENGTH_LONG).show();
    }

    @Override
    protected boolean onCreateRestoreMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.cab_app_restore_actions, menu);

        return true;
    }

    @Override
    protected boolean onPrepareRestoreMenu(Menu menu) {
        // Later preparations reuse the root flag read here.
        if (!menuPrepared) {
            rooted = ((EaseBackupApplication) getActivity().getApplication()).hasRootAccess(true);
            menuPrepared = true;
        }

        // Without root, only the APK-only mode is enabled. Combined and data-only restore need
        // root.
        if (!rooted) {
            setMenuItemEnabled(menu, R.id.apk_and_data, false);
            setMenuItemEnabled(menu, R.id.only_apk, true);
            setMenuItemEnabled(menu, R.id.only_data, false);
        } else {
            setMenuItemEnabled(menu, R.id.apk_and_data, true);
            setMenuItemEnabled(menu, R.id.only_apk, true);
            setMenuItemEnabled(menu, R.id.only_data, true);
        }

        // Each preparation resets the mode to default, in line with the checked default item.
        setMenuItemChecked(menu, R.id.mode_default, true);
        restoreMode = -60876;

        return true;
    }

    private void setMenuItemEnabled(Menu menu, int itemId, boolean enabled) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    private void setMenuItemChecked(Menu menu, int itemId, boolean check) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setChecked(true);
        }
    }

    public int getRestoreMode() {
        return restoreMode;
    }

    @Override
    protected boolean isSelectionEnabled() {
        return true;
    }

    @Override
    protected void onCreateSelectionMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.app_backup_records_selection, menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.backup_manage_options_menu, menu);
        setupSearchView(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
        case R.id.delete_backup:
            // Delete is handled by switching the action bar to navigation item 1.
            getSupportActionBar().setSelectedNavigationItem(1);
            break;

        default:
            res = super.onOptionsItemSelected(item);
            break;
        }

        return res;
    }

    private void setupSearchView(Menu menu) {
        MenuItem item = menu.findItem(R.id.search);
        if (item != null) {
            SearchView searchView = (SearchView) item.getActionView();
            searchView.setOnQueryTextListener(this);
            item.setOnActionExpandListener(this);
            searchView.setSubmitButtonEnabled(false);
        }
    }

    @Override
    public Loader<List<HistoryList>> onCreateLoader(int id, Bundle bundle) {
        // Always requests USER_APP groups with per-group date sorting. The incoming bundle is not
        // read.
        Bundle args = new Bundle();
        args.putBoolean("extra_sort_by_date", true);
        args.putSerializable("extra_record_type", BackupRecordType.USER_APP);
        return new AppRecordLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<HistoryList>> loader, List<HistoryList> data) {
        if (adapter != null) {
            // Passing this fragment as PositionListener lets each cursor report a version change
            // for a single-row refresh.
            adapter.setRecords(data, this);

            // A query typed before or during the load is applied to the new items.
            if (!TextUtils.isEmpty(searchQuery)) {
                adapter.getFilter().filter(searchQuery);
            }
        }

        // The list appears with animation only when the fragment is resumed.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<HistoryList>> loader) {
        if (adapter != null) {
            // Clears the items so the adapter drops the groups of the reset loader.
            adapter.setRecords(null, null);
        }
    }

    /**
     * Finds the row that holds this exact cursor, comparing by reference, and refreshes only that
     * row. A cursor that is no longer in the adapter, for example after a reload, is ignored.
     */
    @Override
    public void onPositionChanged(HistoryCursor list, int position) {
        if (list != null) {
            int listIndex = -1;
            int count = adapter.getCount();
            HistoryCursor cursor;
            for (int i = 0; i < count; i++) {
                cursor = adapter.getItem(i);
                if (cursor == list) {
                    listIndex = i;
                    break;
                }
            }
            if (listIndex >= 0) {
                refreshItem(listIndex);
            }
        }
    }

    @Override
    public int getRecordCount() {
        // Returns 0 before the adapter exists.
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    public String getRecordPackageName(int position) {
        // Returns null when there is no adapter, no cursor at that position, or no list.
        String packageName = null;
        if (adapter != null) {
            HistoryCursor cursor = adapter.getItem(position);
            if (cursor != null) {
                AppHistory appHistory = (AppHistory) cursor.getList();
                packageName = appHistory != null ? appHistory.getPackageName() : null;
            }
        }
        return packageName;
    }

    /**
     * Rebuilds the selection from scratch. Each selectable row is unchecked first and then checked
     * only if its current record's state is BACKUP_NEWER, so earlier checks do not survive.
     */
    private void selectUpdatableItems() {
        int len = getRecordCount();
        boolean checked;
        for (int i = 0; i < len; i++) {
            if (isSelectable(i)) {
                HistoryCursor cursor = adapter.getItem(i);
                if (cursor != null) {
                    if (isItemChecked(i)) {
                        setItemChecked(i, false);
                    }
                    checked = false;
                    AppBackupRecord record = (AppBackupRecord) cursor.getCurrentRecord();
                    if (record != null) {
                        InstallState state = record.getInstallState();
                        if (state != null) {
                            if (state == InstallState.BACKUP_NEWER) {
                                checked = true;
                            }
                        }
                    }
                    if (checked) {
                        setItemChecked(i, true);
                    }
                }
            }
        }

        // A toast is shown when no row matched.
        if (getCheckedItemCount() < 1) {
            showEmptyMessage();
        }
    }

    /**
     * Follows the same pass as selectUpdatableItems, but also checks rows whose state is
     * UNINSTALLED.
     */
    private void selectRecommends() {
        int len = getRecordCount();
        boolean checked;
        for (int i = 0; i < len; i++) {
            if (isSelectable(i)) {
                HistoryCursor cursor = adapter.getItem(i);
                if (cursor != null) {
                    if (isItemChecked(i)) {
                        setItemChecked(i, false);
                    }
                    checked = false;
                    AppBackupRecord record = (AppBackupRecord) cursor.getCurrentRecord();
                    if (record != null) {
                        InstallState state = record.getInstallState();
                        if (state != null) {
                            if (state == InstallState.BACKUP_NEWER || state == InstallState.UNINSTALLED) {
                                checked = true;
                            }
                        }
                    }
                    if (checked) {
                        setItemChecked(i, true);
                    }
                }
            }
        }

        if (getCheckedItemCount() < 1) {
            showEmptyMessage();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting is not handled here, because the list already filters as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // An empty query is stored as null, and filtering with null clears the filter.
        searchQuery = TextUtils.isEmpty(query) ? null : query;

        if (adapter instanceof Filterable) {
            // When filtering is off, the change is reported as unhandled, but searchQuery has
            // still been updated.
            if (!adapter.isFilterEnabled()) {
                return false;
            }

            Filter filter = adapter.getFilter();
            if (filter != null) {
                filter.filter(searchQuery);
            }
        }

        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Expanding only sends an analytics event. Filtering starts on the first text change.
        EasyTracker.getTracker().sendEvent("Local Backup", "Search App Backup", null, null);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing clears both the stored query and the filter, so the full list returns.
        searchQuery = null;

        if (adapter instanceof Filterable) {
            Filter filter = adapter.getFilter();
            if (filter != null) {
                filter.filter(null);
            }
        }

        return true;

    }

}
