/*
 * Lists the five user-data kinds in TYPES, each paired with its latest record in the provider's
 * history, and lets the user check some of them to back up. The history comes from the activity in
 * onCreate, so the activity must implement CloudBackupProvider. Choosing the backup item hands a
 * copy of the selection to TaskRunner with a SyncStarter and a ShowBackupAdRunnable. syncEntries
 * builds one CloudBackupAction per entry, sends the list to WorkerService and opens
 * ActionProgressActivity.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenmeria.easebackup.ActionProgressActivity;
import com.fenmeria.easebackup.EaseBackupApplication;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.SelectableListFragment;
import com.fenmeria.easebackup.TaskRunner;
import com.fenmeria.easebackup.WorkerService;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.CloudBackupAction;
import com.fenmeria.easebackup.data.BackupableEntry;
import com.fenmeria.easebackup.data.BackupableEntryFactory;
import com.fenmeria.easebackup.data.ContentCountable;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.history.BackupRecord;
import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.history.CountedHistory;
import com.fenmeria.easebackup.history.HistoryTimeFormatter;
import com.fenmeria.easebackup.storage.AppPreferences;
import com.fenmeria.easebackup.storage.BackupHistory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user-data page of a cloud backup: each kind of user data with its state on the provider.
 * The checked kinds are backed up to the provider, one CloudBackupAction each, in WorkerService.
 */
public class NewUserDataBackupFragment extends SelectableListFragment {

	/** The kinds of user data that have a backup; Wi-Fi and the launcher need root. */
	private static final List<DataType> TYPES = Arrays.asList(DataType.CONTACTS, DataType.CALL_LOG,
			DataType.BOOKMARK, DataType.WIFI, DataType.LAUNCHER);

	/**
	 * Taken once in onCreate, and may be null when the activity has not read the history yet.
	 */
	BackupHistory backupHistory;

	private CloudProvider serviceType;

	private UserDataAdapter adapter;

	public static NewUserDataBackupFragment newInstance(CloudProvider serviceType) {
		NewUserDataBackupFragment fragment = new NewUserDataBackupFragment();
		Bundle args = new Bundle();
		// Stored under the same key that onCreate reads back.
		args.putSerializable("service_type", serviceType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backupHistory = ((CloudBackupProvider) getActivity()).getBackupHistory();
		serviceType = (CloudProvider) getArguments().getSerializable("service_type");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new UserDataAdapter(this, getActivity());
		List<BackupableEntry> entries = new ArrayList<BackupableEntry>();
		// The list shows the kinds in the order of TYPES.
		for (DataType type : TYPES) {
			entries.add(BackupableEntryFactory.create(getActivity(), type));
		}
		adapter.setEntries(entries);
		setListAdapter(adapter);
	}

	/**
	 * Backs the entries up, each by a CloudBackupAction in WorkerService, and shows the progress.
	 */
	void syncEntries(ArrayList entries, boolean wifiOnly) {
		ArrayList<ActionTask> actions = new ArrayList<ActionTask>();
		for (Object entry : entries) {
			// Each element must be a WrappedEntry; the action gets the inner entry, which is also
			// all a WrappedEntry writes to a parcel.
			CloudBackupAction action = new CloudBackupAction(serviceType, ((WrappedEntry) entry).entry);
			// The caller's wifiOnly flag goes to setSyncImmediately unchanged.
			action.setSyncImmediately(wifiOnly);
			actions.add(action);
		}
		// All the actions travel in one Intent under extra_action_list, so each ActionTask in the
		// list must be parcelable.
		getActivity().startService(new Intent(getActivity(), WorkerService.class)
				.putParcelableArrayListExtra("extra_action_list", actions));
		getActivity().startActivity(new Intent(getActivity(), ActionProgressActivity.class));
		// Ends the selection mode once the work has been handed to the service.
		finishActionMode();
	}

	@Override
	protected void onListItemClick(int position) {
		// The adapter's items are cast to WrappedEntry, and the dialog gets the tapped one.
		BackupDetailDialog.newInstance((WrappedEntry) adapter.getItem(position)).show(getFragmentManager());
	}

	@Override
	protected boolean onCreateRestoreMenu(MenuInflater inflater, Menu menu) {
		menu.add(0, R.id.backup, 0, R.string.backup).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	protected boolean onRestoreItemSelected(MenuItem item) {
		// Any other item is left unhandled, so the caller may process it.
		if (item.getItemId() != R.id.backup) {
			return false;
		}
		TaskRunner.run(this, new SyncStarter(this, AppPreferences.getInstance(getActivity()),
				new ArrayList<Object>(getSelectedItems())), new ShowBackupAdRunnable(this));
		return true;
	}

	/**
	 * A kind of user data with its latest backup on the provider (none when the provider's
	 * history is not read yet).
	 */
	public static class WrappedEntry implements BackupableEntry {
		final BackupableEntry entry;

		private final Context context;

		private final HistoryRecord record;

		public WrappedEntry(NewUserDataBackupFragment fragment, Context context, BackupableEntry entry,
				BackupHistory history) {
			this.entry = entry;
			this.context = context;
			// With no history, the entry counts as never backed up: isBackuped is false, and the
			// time, size and cloud count are all 0.
			record = history != null ? history.getLatestEntryByType(entry.getEntryType()) : null;
		}

		@Override
		public DataType getEntryType() {
			return entry.getEntryType();
		}

		public boolean isBackuped() {
			return record != null;
		}

		public long getBackupTime() {
			return record != null ? record.getDate().getTime() : 0;
		}

		public long getBackupSize() {
			// Any non-null record must be a BackupRecord, or this cast throws.
			return record != null ? ((BackupRecord) record).getTotalSize(false) : 0;
		}

		public boolean isContentCountable() {
			return entry instanceof ContentCountable;
		}

		/**
		 * The number of items on the device; 0 for a kind that is not counted.
		 */
		public int getLocalContentCount() {
			return isContentCountable() ? ((ContentCountable) entry).getContentCount() : 0;
		}

		public int getCloudContentCount() {
			// A record that does not count its items reports 0, the same as no record at all.
			return record instanceof CountedHistory ? ((CountedHistory) record).getItemCount() : 0;
		}

		/**
		 * Wi-Fi and the launcher are backed up with root only.
		 */
		public boolean isEnable(Context context) {
			// Kinds other than WIFI and LAUNCHER are always enabled; those two depend on
			// hasRootAccess(true).
			return (getEntryType() != DataType.WIFI && getEntryType() != DataType.LAUNCHER)
					|| ((EaseBackupApplication) context.getApplicationContext()).hasRootAccess(true);
		}

		public CharSequence getDisabledReason() {
			// Always gives the root reason, which fits because only WIFI and LAUNCHER can be
			// disabled.
			return context.getString(R.string.need_root);
		}

		public CharSequence getBackupSummary() {
			return HistoryTimeFormatter.formatRecordTime(context, record);
		}

		@Override
		public ActionTask buildBackupAction() {
			return entry.buildBackupAction();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Only the wrapped entry is written; the context and the record are not parcelled.
			entry.writeToParcel(dest, flags);
		}
	}
}
