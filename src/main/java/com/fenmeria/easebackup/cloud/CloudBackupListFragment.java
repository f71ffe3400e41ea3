/*
 * Lists the user-data backups held in a cloud provider's backup history and lets the user restore
 * or delete a selection of them from a contextual menu. onCreate takes the history from the host
 * activity and the provider from the arguments. onActivityCreated builds the adapter and then
 * starts the loader, whose results fill the adapter. Restore and delete each hand TaskRunner a
 * main runnable and an ads runnable. The main runnables call back into restoreUserData or
 * deleteUserDataBackups, which turn each selected entry into an action, pass the actions to
 * WorkerService and open the progress screen.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.fenmeria.easebackup.ActionProgressActivity;
import com.fenmeria.easebackup.AppRecordLoader;
import com.fenmeria.easebackup.BackupRecordType;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.SelectableListFragment;
import com.fenmeria.easebackup.TaskRunner;
import com.fenmeria.easebackup.WorkerService;
import com.fenmeria.easebackup.action.DeletingCloudBackupAction;
import com.fenmeria.easebackup.data.RestoreIntent;
import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.history.TypedHistory;
import com.fenmeria.easebackup.storage.AppPreferences;
import com.fenmeria.easebackup.storage.BackupHistory;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class CloudBackupListFragment extends SelectableListFragment implements LoaderManager.LoaderCallbacks<List<HistoryList>> {

    /**
     * Request code DismissResultNotifier passes to the clear-all dialog's target
     * (ViewCloudBackupFragment) when a delete-all finishes.
     */
    static final int REQUEST_DELETE_CLOUD_ACTION = -43690;

    /**
     * Comes from the host activity in onCreate and is handed to every loader this fragment
     * creates, so onCreate must run before onCreateLoader.
     */
    private BackupHistory history;
    /**
     * Created in onActivityCreated. The loader callbacks check it for null before using it.
     */
    private BackupRecordAdapter adapter;
    /**
     * Read from the arguments in onCreate. It tags every restore and delete action built here with
     * the provider.
     */
    private CloudProvider serviceType;

    /**
     * The provider is stored in the arguments rather than a field, so onCreate can read it back
     * even when the system recreates the fragment.
     */
    public static CloudBackupListFragment newInstance(CloudProvider serviceType) {
        CloudBackupListFragment fragment = new CloudBackupListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("service_type", serviceType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v4.app.FragmentActivity activity = getActivity();
        // The host activity must implement CloudBackupProvider. If it does not, the cast failure
        // is rethrown with a message naming the activity.
        try {
            history = ((CloudBackupProvider) activity).getBackupHistory();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CloudBackupProvider");
        }
        // The key must match the one newInstance writes.
        serviceType = (CloudProvider) getArguments().getSerializable("service_type");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new BackupRecordAdapter(this, getActivity());
        setListAdapter(adapter);
        // The adapter is set before the loader starts, so results that arrive at once already have
        // somewhere to go.
        getLoaderManager().initLoader(65281, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // do not inflate options
    }

    @Override
    public Loader<List<HistoryList>> onCreateLoader(int id, Bundle bundle) {
        // The loader's own arguments are built here, asking for user-data records sorted by date.
        // The bundle from initLoader is null and is ignored.
        Bundle args = new Bundle();
        args.putBoolean("extra_sort_by_date", true);
        args.putSerializable("extra_record_type", BackupRecordType.USER_DATA);
        return new AppRecordLoader(getActivity(), args, history);
    }

    @Override
    public void onLoadFinished(Loader<List<HistoryList>> loader, List<HistoryList> data) {
        if (null != adapter) {
            adapter.setRecords(data);
        }
        // A resumed fragment fades the list in. Before it is resumed, the list is shown without
        // animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<HistoryList>> loader) {
        if (null != adapter) {
            // Passing null drops the adapter's hold on the data of a loader that is being reset.
            adapter.setRecords(null);
        }
    }

    @Override
    protected void onListItemClick(int position) {
        // Only the entry's first record is shown in the detail dialog, and it is cast to
        // TypedHistory.
        final BackupRecordItem item = (BackupRecordItem) adapter.getItem(position);
        final HistoryList list = item.getRecord();
        final TypedHistory r = (TypedHistory) list.getRecord(0);
        BackupDetailDialog dialog = BackupDetailDialog.newInstance(getActivity(), r);
        dialog.show(getFragmentManager());
    }

    @Override
    protected boolean onCreateRestoreMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.cab_view_cloud_backup_actions, menu);
        return true;
    }

    @Override
    protected boolean onRestoreItemSelected(MenuItem item) {
        // Any menu item other than restore or delete leaves this false, so the caller can handle
        // it.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.restore:
                this.restoreSelected();
                consumed = true;
                break;
            case R.id.delete:
                this.deleteSelected();
                consumed = true;
                break;
        }
        return consumed;
    }


    /**
     * An empty selection does nothing. TaskRunner.run decides whether the Wi-Fi check or the
     * ads dialog runs.
     */
    private void restoreSelected() {
        final List itemList = this.getSelectedItems();
        if (!SystemUtils.isCollectionEmpty(itemList)) {
            final AppPreferences preferences = AppPreferences.getInstance(getActivity());
            TaskRunner.run(this, new RestoreWifiCheckRunnable(this, preferences, itemList), new RestoreUserDataAdsRunnable(this));
        }
    }

    private void deleteSelected() {
        final List itemList = this.getSelectedItems();
        if (!SystemUtils.isCollectionEmpty(itemList)) {
            TaskRunner.run(this, new DeleteBackupsRunnable(this, itemList), new DeleteUserDataAdsRunnable(this));
        }
    }

    /**
     * Builds one CloudRestoreAction for each selected item from the restore intent of its first
     * record. Items whose first record is null are skipped, so the analytics count can be lower
     * than the selection: five selected with one null record sends "Count = 5" minus one, which is
     * "Count = 4". requireWifi is true on the Wi-Fi-check path and false when the user chose to
     * restore anyway.
     */
    void restoreUserData(final List<Object> itemList, boolean requireWifi) {
        final ArrayList actionList = new ArrayList();
        for (final Object obj : itemList) {
            final BackupRecordItem item = (BackupRecordItem) obj;
            final HistoryList list = item.getRecord();
            final HistoryRecord r = list.getRecord(0);
            if (null != r) {
                final RestoreIntent restoreIntent = r.createRestoreIntent();
                final CloudRestoreAction cloudRestoreAction = new CloudRestoreAction(serviceType, restoreIntent);
                cloudRestoreAction.setRequireWifi(requireWifi);
                actionList.add(cloudRestoreAction);
            }
        }
        // The count is taken after skipping, so it reflects the actions actually queued.
        EasyTracker.getTracker().sendEvent("Cloud Backup", "Restore User Data", "Count = " + actionList.size(), null);
        final Intent service = new Intent(getActivity(), WorkerService.class);
        service.putParcelableArrayListExtra("extra_action_list", actionList);
        // WorkerService receives the whole action list in one intent, and ActionProgressActivity
        // then shows its progress.
        getActivity().startService(service);
        final Intent intent = new Intent(getActivity(), ActionProgressActivity.class);
        getActivity().startActivity(intent);
        // Ending the action mode clears the selection once the work has been handed off.
        this.finishActionMode();
    }

    /**
     * Mirrors restoreUserData but builds a DeletingCloudBackupAction for each item, with no Wi-Fi
     * flag. Entries whose first record is null are skipped here as well.
     */
    void deleteUserDataBackups(final List<Object> itemList) {
        final ArrayList actionList = new ArrayList();
        for (final Object obj : itemList) {
            final BackupRecordItem item = (BackupRecordItem) obj;
            final HistoryList list = item.getRecord();
            final HistoryRecord r = list.getRecord(0);
            if (null != r) {
                final RestoreIntent restoreIntent = r.createRestoreIntent();
                final DeletingCloudBackupAction deleteBackupAction = new DeletingCloudBackupAction(serviceType, restoreIntent);
                actionList.add(deleteBackupAction);
            }
        }
        EasyTracker.getTracker().sendEvent("Cloud Backup", "Delete User Data Backups", "Count = " + actionList.size(), null);
        final Intent service = new Intent(getActivity(), WorkerService.class);
        service.putParcelableArrayListExtra("extra_action_list", actionList);
        getActivity().startService(service);
        final Intent intent = new Intent(getActivity(), ActionProgressActivity.class);
        getActivity().startActivity(intent);
        this.finishActionMode();
    }
}
