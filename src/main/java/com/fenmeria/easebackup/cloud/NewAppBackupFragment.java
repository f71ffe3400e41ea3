/*
 * List fragment where the user picks installed apps and backs them up to the cloud service passed
 * in its arguments. A loader fills the CloudAppAdapter, and the search listeners and sort menu
 * filter or reorder that list through the shared searchQuery and the loader. Selection menus tick
 * apps by backup state. The backup action passes the ticked apps to TaskRunner with
 * BackupConfirmTask, which calls back into backupApps to queue one CloudBackupAction per app on
 * WorkerService and open the progress screen.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.analytics.tracking.android.EasyTracker;
import com.fenmeria.easebackup.ActionProgressActivity;
import com.fenmeria.easebackup.AppInfoDialog;
import com.fenmeria.easebackup.AppBackupListFragment;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.TaskRunner;
import com.fenmeria.easebackup.WorkerService;
import com.fenmeria.easebackup.action.CloudBackupAction;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.data.SortOrder;
import com.fenmeria.easebackup.storage.AppListLoader;
import com.fenmeria.easebackup.storage.AppPreferences;
import com.fenmeria.easebackup.storage.BackupHistory;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class NewAppBackupFragment extends AppBackupListFragment implements MenuItemHandler {
    /**
     * Taken from the host activity in onCreate and handed to every loader this fragment creates.
     */
    BackupHistory backupHistory;
    CloudAppAdapter adapter;
    /**
     * Current search text, written by the search listeners. Null means no filter; onLoadFinished
     * reapplies it to freshly loaded items.
     */
    String searchQuery;
    /**
     * Read from the arguments set by newInstance, so the fragment must be built through
     * newInstance.
     */
    private CloudProvider serviceType;
    /**
     * Last order picked from the menu; it stays null until the first sortBy call.
     */
    private SortOrder sortOrder;

    /**
     * Stays null if the inflated menu has no search item, and every use checks for that.
     */
    private MenuItem searchItem;

    /**
     * Each value must be a CloudAppEntry, since the cast unwraps its AppEntry. The current backup
     * mode is stamped on the entry before the action is built, so every queued action uses the
     * same mode.
     */
    void backupApps(ArrayList<AppInfo> values, boolean syncImmediately) {
        ArrayList actions = new ArrayList(values.size());
        for (AppInfo info : values) {
            AppEntry entry = ((CloudAppEntry) info).getEntry();
            entry.setBackupMode(this.getBackupMode());
            CloudBackupAction action = new CloudBackupAction(serviceType, entry);
            action.setSyncImmediately(syncImmediately);
            actions.add(action);
        }
        EasyTracker.getTracker().sendEvent("Cloud Backup", "Backup App",
                SystemUtils.describeBackupTypes(getBackupMode()), null);
        // The actions travel to WorkerService as a parcelable list extra, after which the progress
        // activity is opened to follow them.
        Intent intent = new Intent(getActivity(), WorkerService.class);
        intent.putParcelableArrayListExtra("extra_action_list", actions);
        getActivity().startService(intent);
        intent = new Intent(getActivity(), ActionProgressActivity.class);
        getActivity().startActivity(intent);
        // The selection is cleared only after the service has been started.
        clearSelection();
    }

    public static NewAppBackupFragment newInstance(CloudProvider serviceType) {
        NewAppBackupFragment fragment = new NewAppBackupFragment();
        Bundle b = new Bundle();
        b.putSerializable("service_type", serviceType);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("EaseBackup", "NewAppBackupFragment onCreate");
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        try {
            // The host activity must implement CloudBackupProvider; a plain cast failure is
            // rethrown with a message naming the activity.
            backupHistory = ((CloudBackupProvider) activity).getBackupHistory();
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement CloudBackupProvider");
        }
        serviceType = (CloudProvider) getArguments().getSerializable("service_type");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("EaseBackup", "NewAppBackupFragment onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // The adapter exists only from this point on, which is why onLoadFinished checks it for
        // null.
        adapter = new CloudAppAdapter(this, getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actions_new_app_cloud_backup, menu);
        setupSearch(menu);
    }

    /**
     * Wires the search view to the two listeners that share searchQuery and the adapter with this
     * fragment.
     */
    private void setupSearch(final Menu menu) {
        searchItem = menu.findItem(R.id.search_app);
        if (searchItem != null) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            //do search
            SearchQueryListener queryListener = new SearchQueryListener(this);
            searchView.setOnQueryTextListener(queryListener);
            //track search
            SearchExpandListener expandListener = new SearchExpandListener(this);
            searchItem.setOnActionExpandListener(expandListener);
            //disable submit search button
            searchView.setSubmitButtonEnabled(false);
        }
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        // Choosing any menu item other than search collapses an open search view. The collapse
        // triggers SearchExpandListener, which clears the query and shows the full list again.
        if (searchItem != null && searchItem.getItemId() != item.getItemId()) {
            if (searchItem.isActionViewExpanded()) {
                searchItem.collapseActionView();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.sort_by_name:
                sortBy(SortOrder.SORT_BY_NAME);
                break;
            case R.id.sort_by_size:
                sortBy(SortOrder.SORT_BY_SIZE);
                break;
            case R.id.sort_by_install_location:
                sortBy(SortOrder.SORT_BY_INSTALL_LOCATION);
                break;
            case R.id.sort_by_backup_state:
                sortBy(SortOrder.SORT_BY_BACKUP_STATE);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Choosing the order already in use does nothing. Otherwise the list is hidden until the
     * re-sorted load arrives in onLoadFinished, which shows it again.
     */
    private void sortBy(SortOrder sortOrder) {
        if (this.sortOrder != sortOrder) {
            this.sortOrder = sortOrder;
            setListShown(false);
            Loader loader = this.getLoaderManager().getLoader(getLoaderId());
            if (loader != null) {
                ((AppListLoader) loader).setSortOrder(sortOrder);
                EasyTracker.getTracker().sendEvent("Cloud Backup", "Sort App", sortOrder.toString(), null);
            }
        }
    }

    @Override
    public Loader<List<AppInfo>> onCreateLoader(int id, Bundle args) {
        // A newly created loader always starts in name order; later changes reach it through
        // sortBy.
        SortOrder sortOrder = SortOrder.SORT_BY_NAME;
        return new AppListLoader(getActivity(), sortOrder, backupHistory);
    }

    @Override
    public void onLoaderReset(Loader<List<AppInfo>> loader) {
        adapter.setItems(null);
    }

    @Override
    public void onLoadFinished(Loader<List<AppInfo>> loader, List<AppInfo> values) {
        if (adapter != null) {
            adapter.setItems(values);
            // A search typed before the load finished is applied to the new items here.
            if (!TextUtils.isEmpty(searchQuery)) {
                adapter.getFilter().filter(searchQuery);
            }
        }
        // The list fades in when the fragment is resumed and appears without animation otherwise.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    protected void showDetail(int position) {
        AppBackupDetailDialog.newInstance((CloudAppEntry) adapter.getItem(position)).show(getFragmentManager());
    }

    @Override
    protected void showAppInfo(int position) {
        AppInfoDialog.newInstance(((CloudAppEntry) adapter.getItem(position)).getEntry()).show(getFragmentManager());
    }

    @Override
    protected void inflateSelectionMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.new_app_cloud_backup_selection, menu);
    }

    @Override
    protected boolean onSelectionItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.select_all:
                super.selectAll();
                break;
            case R.id.select_recommends:
                selectRecommended();
                break;
            case R.id.select_unbackup:
                selectByState(BackupState.NOT_BACKUPED);
                break;
            case R.id.select_updatable:
                selectByState(BackupState.LOCAL_NEWER);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Replaces the whole selection. Every row is unticked, then only rows whose status equals the
     * state are ticked, and action mode ends if nothing matched.
     */
    private void selectByState(BackupState state) {
        if (state != null) {
            int count = adapter.getCount();
            CloudAppEntry entry;
            for (int i = 0; i < count; i++) {
                entry = (CloudAppEntry) adapter.getItem(i);
                if (isItemChecked(i)) {
                    setItemChecked(i, false);
                }
                if (entry.getStatus() == state) {
                    setItemChecked(i, true);
                }
            }
            int checkedCnt = getCheckedItemCount();
            if (checkedCnt < 1) {
                finishActionMode();
            }
        }
    }

    /**
     * Like selectByState, but it ticks apps that are either not backed up or newer locally than in
     * the cloud.
     */
    private void selectRecommended() {
        int count = adapter.getCount();
        CloudAppEntry entry;
        for (int i = 0; i < count; i++) {
            entry = (CloudAppEntry) adapter.getItem(i);
            if (isItemChecked(i)) {
                setItemChecked(i, false);
            }
            BackupState status = entry.getStatus();
            if (status == BackupState.NOT_BACKUPED || status == BackupState.LOCAL_NEWER) {
                setItemChecked(i, true);
            }
        }
        int checkedCnt = getCheckedItemCount();
        if (checkedCnt < 1) {
            finishActionMode();
        }
    }

    /**
     * Returns null rather than an empty list when nothing is ticked, and scans only positions
     * below the adapter's current count.
     */
    private ArrayList<AppInfo> getCheckedApps() {
        ArrayList<AppInfo> results = null;
        int count = adapter.getCount();
        SparseBooleanArray states = getCheckedItemPositions();
        if (states != null && states.size() >= 1) {
            for (int i = 0; i < count; i++) {
                if (states.get(i)) {
                    if (results == null) {
                        results = new ArrayList<AppInfo>();
                    }
                    results.add((AppInfo) adapter.getItem(i));
                }
            }
        }
        return results;
    }

    private void startBackup() {
        // An empty selection does nothing. Otherwise the confirm task and the hint task go to
        // TaskRunner.
        final ArrayList<AppInfo> values = getCheckedApps();
        if (!SystemUtils.isCollectionEmpty(values)) {
            final AppPreferences settings = AppPreferences.getInstance(this.getActivity());
            Runnable nextTask = new BackupConfirmTask(this, settings, values);
            Runnable doneTask = new ShowCloudHintTask(this);
            TaskRunner.run(this, nextTask, doneTask);
        }
    }

    @Override
    protected boolean onActionItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.backup:
                this.startBackup();
                handled = false;
                break;
            default:
                handled = super.onActionItemSelected(item);
                break;
        }
        return handled;
    }
}
