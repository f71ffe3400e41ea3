/*
 * Lists app backups held by one cloud provider and lets the user check rows and restore or delete
 * them. Records come from AppRecordLoader over the activity's BackupHistory, and
 * CloudRecordAdapter wraps them into items that know the app's install status. Restore and delete
 * both go through TaskRunner with a work runnable and an ads runnable. The work ends in
 * restoreBackups or deleteBackups, which build one action per checked item, send the list to
 * WorkerService, open ActionProgressActivity and close the action mode.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.fenmeria.easebackup.ActionProgressActivity;
import com.fenmeria.easebackup.AppRecordLoader;
import com.fenmeria.easebackup.AppRestoreFragment;
import com.fenmeria.easebackup.BackupRecordType;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.TaskRunner;
import com.fenmeria.easebackup.WorkerService;
import com.fenmeria.easebackup.action.AppRestoreAction;
import com.fenmeria.easebackup.action.DeletingCloudBackupAction;
import com.fenmeria.easebackup.storage.AppPreferences;
import com.fenmeria.easebackup.storage.BackupHistory;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.storage.NameMatcher;
import com.fenmeria.easebackup.data.RestoreIntent;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.AppHistory;
import com.fenmeria.easebackup.history.BackupType;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class CloudAppListFragment extends AppRestoreFragment {

	/**
	 * Taken from the host activity in onCreate and passed to the loader as the record source.
	 */
	private BackupHistory history;
	private CloudRecordAdapter adapter;
	/**
	 * Read back from the arguments in onCreate; every restore and delete action built here carries
	 * it.
	 */
	private CloudProvider serviceType;
	
	/**
	 * The provider goes into the arguments so it survives fragment re-creation; onCreate reads it
	 * back under the same key.
	 */
	public static CloudAppListFragment newInstance(CloudProvider serviceType) {
		CloudAppListFragment fragment = new CloudAppListFragment();
		Bundle args = new Bundle();
		args.putSerializable("service_type", serviceType);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentActivity activity = getActivity();
		// The activity must implement CloudBackupProvider; the rethrow only adds which activity
		// failed the cast.
		try {
			history = ((CloudBackupProvider) activity).getBackupHistory();
		} catch (ClassCastException ex) {
			throw new ClassCastException(activity.toString() + " must implement CloudBackupProvider");
		}
		
		Bundle args = getArguments();
		serviceType = (CloudProvider) args.getSerializable("service_type");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader callbacks check for null because the adapter exists only from this point on.
		adapter = new CloudRecordAdapter(getActivity());
		setListAdapter(adapter);
		setEmptyText(null);
	}

	@Override
	protected void onListItemClick(int position) {
		// Shows details of the first record in the history; setRecords keeps only histories with
		// at least one record, so index 0 exists.
		CloudRecordItem item = (CloudRecordItem) getListAdapter().getItem(position);
		AppBackupRecord record = (AppBackupRecord) item.getRecord().getRecord(0);
		AppBackupDetailDialog dialog = AppBackupDetailDialog.newInstance(getActivity(), record);
		dialog.show(getFragmentManager());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// remove delete option
		menu.removeItem(R.id.delete_backup);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// An empty query becomes null so the filter gets the same value as when the search view
		// collapses.
		if (TextUtils.isEmpty(newText)) {
			newText = null;
		}
		if (adapter instanceof Filterable) {
			// Returns false, so the text is not treated as handled, while filtering is disabled.
			if (!adapter.isFilterEnabled()) {
				return false;
			}
			Filter f = adapter.getFilter();
			if (f != null) {
				f.filter(newText);
			}
		}
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// clear search text
		if (adapter != null) {
			// Filtering with null brings the full list back once the search view closes.
			Filter f = adapter.getFilter();
			if (f != null) {
				f.filter(null);
			}
		}
		
		return true;
	}
	
	@Override
	protected void onCreateSelectionMenu(MenuInflater menuInflater, Menu menu) {
		menuInflater.inflate(R.menu.cloud_app_backup_selection, menu);
	}

	@Override
	protected boolean onSelectionItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.select_all:
			super.selectAll();
			break;
		case R.id.select_updatable_items:
			selectUpdatableItems();
			break;
		case R.id.select_recommends:
			selectRecommends();
			break;
		case R.id.select_uninstalled_app:
			selectUninstalledApps();
			break;
		default:
			// Ids not listed report false so the caller can try other handlers.
			handled = false;
			break;
		}
		return handled;
	}
	
	/**
	 * Replaces the selection with the items whose package name the BackupManager matcher does not
	 * match, unchecking every other item first; if nothing ends up checked it shows the empty
	 * message.
	 */
	private void selectUninstalledApps() {
		NameMatcher m = BackupManager.getInstance(getActivity());
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			AppHistory record = adapter.getItem(i).getRecord();
			if (super.isItemChecked(i)) {
				super.setItemChecked(i, false);
			}
			if (!m.matches(record.getPackageName())) {
				super.setItemChecked(i, true);
			}
		}
		if (super.getCheckedItemCount() < 1) {
			showEmptyMessage();
		}
	}
	
	/**
	 * Replaces the selection with items whose cloud backup has a higher version code than the
	 * installed app, that is CLOUD_NEWER.
	 */
	private void selectUpdatableItems() {
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CloudRecordItem item = adapter.getItem(i);
			if (super.isItemChecked(i)) {
				super.setItemChecked(i, false);
			}
			if (item.getStatus() == CloudAppStatus.CLOUD_NEWER) {
				super.setItemChecked(i, true);
			}
		}
		if (super.getCheckedItemCount() < 1) {
			showEmptyMessage();
		}
	}
	
	/**
	 * Recommended items are those CLOUD_NEWER or UNINSTALLED; for example an app installed at
	 * version 10 with a cloud backup at 12 is picked, one installed at 12 is not.
	 */
	private void selectRecommends() {
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CloudRecordItem item = adapter.getItem(i);
			if (super.isItemChecked(i)) {
				super.setItemChecked(i, false);
			}
			CloudAppStatus status = item.getStatus();
			if (status == CloudAppStatus.CLOUD_NEWER || status == CloudAppStatus.UNINSTALLED) {
				super.setItemChecked(i, true);
			}
		}
		if (super.getCheckedItemCount() < 1) {
			showEmptyMessage();
		}
	}
	
	@Override
	protected boolean onCreateRestoreMenu(MenuInflater menuInflater, Menu menu) {
		menuInflater.inflate(R.menu.cab_view_cloud_backup_actions, menu);
		return true;
	}
	
	@Override
	protected boolean onRestoreItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.restore:
			restoreSelected();
			handled = false;
			break;
		case R.id.delete:
			deleteSelected();
			break;
		default:
			// Ids not handled here go to the base fragment's restore menu handling.
			handled = super.onRestoreItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Does nothing with an empty selection; otherwise RestoreConfirmRunnable's Wi-Fi check decides
	 * whether restoreBackups runs at once or waits for the user's choice.
	 */
	private void restoreSelected() {
		final List<Object> selectedRecords = super.getSelectedItems();
		if (SystemUtils.isCollectionEmpty(selectedRecords)) {
			return;
		}
		
		/*
		 * Confirm or not Wi-Fi
		 */
		final AppPreferences preferences = AppPreferences.getInstance(getActivity());
		// Hands the Wi-Fi confirmation and the ads dialog to TaskRunner, with the selected items
		// kept in the confirmation for later.
		TaskRunner.run(this, new RestoreConfirmRunnable(this, preferences, selectedRecords), new RestoreAdsRunnable(this));
	}
	
	/**
	 * Turns each checked item into a CloudRestoreAction for its first record, skipping items
	 * without one, and gives every action waitWifi as its require-Wi-Fi flag.
	 */
	void restoreBackups(List<Object> selectedRecords, boolean waitWifi) {
		List<CloudRestoreAction> actions = new ArrayList<CloudRestoreAction>();
		// The selection holds CloudRecordItem objects, so the list is recast in place rather than
		// copied.
		for (CloudRecordItem item : (List<CloudRecordItem>) (List<?>) selectedRecords) {
			AppBackupRecord record = (AppBackupRecord) item.getRecord().getRecord(0);
			if (record == null) {
				continue;
			}
			RestoreIntent.AppRestoreIntent intent = (RestoreIntent.AppRestoreIntent) record.createRestoreIntent();
			
			int mode = super.getRestoreMode();
			boolean apk, data;
			// -60876 is the default restore mode: follow the type of the backup
			if (mode == -60876) {
				// In default mode the flags follow the backup: APK_AND_DATA sets both, APK only
				// apk, DATA only data, and any other type leaves both off.
				BackupType type = record.getBackupType(false);
				apk = type == BackupType.APK_AND_DATA || type == BackupType.APK;
				data = type == BackupType.APK_AND_DATA || type == BackupType.DATA;
			} else {
				// Any other mode decides apk and data through AppRestoreAction's flag checks
				// instead of the backup type.
				apk = AppRestoreAction.hasApkFlag(mode);
				data = AppRestoreAction.hasDataFlag(mode);
			}
			intent.setRestoreFlags(apk, data);
			CloudRestoreAction action = new CloudRestoreAction(serviceType, intent);
			action.setRequireWifi(waitWifi);
			actions.add(action);
		}
		
		// The analytics label is DEFAULT for the default mode, otherwise the described flags of
		// the chosen mode.
		if (super.getRestoreMode() == -60876) {
			EasyTracker.getTracker().sendEvent("Cloud Backup", "Restore App", "DEFAULT", null);
		} else {
			EasyTracker.getTracker().sendEvent("Cloud Backup", "Restore App", SystemUtils.describeBackupFlags(super.getRestoreMode()), null);
		}
		
		Intent intent = new Intent(getActivity(), WorkerService.class);
		// The whole action list goes to WorkerService in one intent; the progress activity opens
		// right after and the action mode is closed.
		intent.putParcelableArrayListExtra("extra_action_list", (ArrayList<? extends Parcelable>) actions);
		getActivity().startService(intent);
		Intent progressIntent = new Intent(getActivity(), ActionProgressActivity.class);
		getActivity().startActivity(progressIntent);
		super.finishActionMode();
	}
	
	/**
	 * Same path as restoreSelected but without the Wi-Fi check: DeleteRunnable calls deleteBackups
	 * with the captured selection.
	 */
	private void deleteSelected() {
		final List<Object> selectedRecords = super.getSelectedItems();
		if (SystemUtils.isCollectionEmpty(selectedRecords)) {
			return;
		}
		TaskRunner.run(this, new DeleteRunnable(this, selectedRecords), new DeleteAdsRunnable(this));
	}
	
	/**
	 * Builds one delete action per checked item and skips items without a first record. The
	 * hand-off to WorkerService matches restore, and the action mode ends the same way.
	 */
	void deleteBackups(List<Object> selectedRecords) {
		List<DeletingCloudBackupAction> actions = new ArrayList<DeletingCloudBackupAction>();
		for (CloudRecordItem item : (List<CloudRecordItem>) (List<?>) selectedRecords) {
			AppBackupRecord record = (AppBackupRecord) item.getRecord().getRecord(0);
			if (record == null) {
				continue;
			}
			RestoreIntent.AppRestoreIntent intent = (RestoreIntent.AppRestoreIntent) record.createRestoreIntent();
			actions.add(new DeletingCloudBackupAction(serviceType, intent));
		}
		
		// The event label carries how many actions were built, which can be fewer than the items
		// checked.
		EasyTracker.getTracker().sendEvent("Cloud Backup", "Delete App Backups", "Count = " + actions.size(), null);
		
		Intent intent = new Intent(getActivity(), WorkerService.class);
		intent.putParcelableArrayListExtra("extra_action_list", (ArrayList<? extends Parcelable>) actions);
		getActivity().startService(intent);
		Intent progressIntent = new Intent(getActivity(), ActionProgressActivity.class);
		getActivity().startActivity(progressIntent);
		super.finishActionMode();
	}

	@Override
	public Loader<List<HistoryList>> onCreateLoader(int id, Bundle args) {
		// Asks the loader for user app records sorted by date, read from this fragment's
		// BackupHistory.
		Bundle loaderArgs = new Bundle();
		loaderArgs.putBoolean("extra_sort_by_date", true);
		loaderArgs.putSerializable("extra_record_type", BackupRecordType.USER_APP);
		Loader<List<HistoryList>> loader = new AppRecordLoader(getActivity(), loaderArgs, history);
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<List<HistoryList>> loader) {
		// Empties the list when the loader's data goes away.
		if (adapter != null)
			adapter.setItems(null);
	}

	@Override
	public void onLoadFinished(Loader<List<HistoryList>> loader,
			List<HistoryList> data) {
		// A null or empty result leaves the current items in place, since setRecords ignores it.
		if (adapter != null)
			adapter.setRecords(data);
		// The list is shown with animation only while the fragment is resumed.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}
}
