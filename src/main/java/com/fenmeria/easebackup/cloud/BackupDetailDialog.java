/*
 * Shows a read-only dialog describing one data type's backup state: whether it is backed up, when,
 * how large, and optionally local and cloud item counts. Each newInstance factory packs these
 * values into the argument bundle. onCreate turns them into display strings, and onCreateDialog
 * uses buildMessage to join them into the message of an AlertDialog. The dialog's single close
 * button dismisses it through DismissClickListener. The fields are filled in onCreate and read in
 * onCreateDialog, so they rely on the fragment lifecycle running onCreate first.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.data.BackupableEntry;
import com.fenmeria.easebackup.data.BackupableEntryFactory;
import com.fenmeria.easebackup.data.ContentCountable;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.history.CountedHistory;
import com.fenmeria.easebackup.history.TypedHistory;
import com.fenmeria.easebackup.util.SystemUtils;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class BackupDetailDialog extends DialogFragment {

	private DataType entryType;

	private boolean backuped;

	/**
	 * Formatted backup time; stays null when the stored time is zero or negative.
	 */
	private String backupTimeText;

	private String backupSizeText;

	private boolean contentCountable;

	/**
	 * Decimal text of the local item count; it is "0" when the factory never put the key, because
	 * getInt falls back to 0.
	 */
	private String localCountText;

	/**
	 * Decimal text of the cloud item count; it is "0" when the key is absent, as for a history
	 * that is not a CountedHistory.
	 */
	private String cloudCountText;

	/**
	 * Copies all seven values from the list entry, so both counts are stored even when the entry
	 * is not content countable.
	 */
	public static BackupDetailDialog newInstance(NewUserDataBackupFragment.WrappedEntry entry) {
		BackupDetailDialog dialog = new BackupDetailDialog();
		Bundle args = new Bundle();
		args.putSerializable("extra_entry_type", entry.getEntryType());
		args.putBoolean("extra_is_backuped", entry.isBackuped());
		args.putLong("extra_backup_time", entry.getBackupTime());
		args.putLong("extra_backup_files_size", entry.getBackupSize());
		args.putBoolean("extra_is_content_countable", entry.isContentCountable());
		args.putInt("extra_local_content_count", entry.getLocalContentCount());
		args.putInt("extra_cloud_content_count", entry.getCloudContentCount());
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Builds the dialog from a history record, so it always marks the type as backed up. The
	 * countable flag and cloud count are set only for a CountedHistory, and the local count only
	 * when a fresh entry is ContentCountable. Absent keys read back as false or 0 in onCreate.
	 */
	public static BackupDetailDialog newInstance(Context context,
			TypedHistory history) {
		BackupDetailDialog dialog = new BackupDetailDialog();
		Bundle args = new Bundle();
		args.putSerializable("extra_entry_type", history.getDataType());
		args.putBoolean("extra_is_backuped", true);
		args.putLong("extra_backup_time", history.getDate().getTime());
		args.putLong("extra_backup_files_size", history.getTotalSize(false));
		if (history instanceof CountedHistory) {
			args.putBoolean("extra_is_content_countable", true);
			args.putInt("extra_cloud_content_count",
					((CountedHistory) history).getItemCount());
		}
		// Creates a local entry for the same data type so that the current on-device count can be
		// read next to the cloud count.
		BackupableEntry entry = BackupableEntryFactory.create(
				context, history.getDataType());
		if (entry instanceof ContentCountable) {
			args.putInt("extra_local_content_count",
					((ContentCountable) entry).getContentCount());
		}
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the fragment was built by a newInstance factory; otherwise getArguments()
		// returns null and the reads below fail.
		Bundle args = getArguments();
		entryType = (DataType) args.getSerializable("extra_entry_type");
		backuped = args.getBoolean("extra_is_backuped", false);
		long backupTime = args.getLong("extra_backup_time");
		if (backupTime > 0) {
			backupTimeText = DateFormat.format("yyyy-MM-dd kk:mm",
					backupTime).toString();
		}
		long backupFilesSize = args.getLong("extra_backup_files_size");
		backupSizeText = SystemUtils.formatFileSize(getActivity(),
				backupFilesSize);

		contentCountable = args.getBoolean("extra_is_content_countable", false);
		localCountText = Integer.toString(args
				.getInt("extra_local_content_count"));
		cloudCountText = Integer.toString(args
				.getInt("extra_cloud_content_count"));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflates with no parent because the AlertDialog attaches the view itself.
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View contentView = inflater.inflate(
				R.layout.backup_detail_dialog_content_view, null, false);
		TextView tv = (TextView) contentView.findViewById(R.id.message);
		tv.setText(buildMessage());
		return new AlertDialog.Builder(getActivity())
				.setTitle(entryType.getLabel(getActivity()))
				.setView(contentView)
				.setPositiveButton(R.string.close, new DismissClickListener(this))
				.create();
	}

	/**
	 * Joins label and value pairs with blank lines between them. For example, a type that is not
	 * backed up and is countable with 12 local items gives the state label, the not-backed-up
	 * text, a blank line, then the local-count label followed by "12". A backed-up type adds time
	 * and size, then the cloud count before the local count.
	 */
	private String buildMessage() {
		StringBuilder message = new StringBuilder();
		if (!backuped) {
			message.append(getString(R.string.backup_state));
			message.append(getString(R.string.not_backuped));
			if (contentCountable) {
				message.append("\n\n");
				message.append(getString(R.string.local_content_count));
				message.append(localCountText);
			}
		} else {
			message.append(getString(R.string.backup_state));
			message.append(getString(R.string.backed_up));
			message.append("\n\n");

			message.append(getString(R.string.backup_time));
			message.append(backupTimeText);
			message.append("\n\n");

			message.append(getString(R.string.app_backup_size));
			message.append(backupSizeText);
			if (contentCountable) {
				message.append("\n\n");
				message.append(getString(R.string.cloud_content_count));
				message.append(cloudCountText);
				message.append("\n\n");
				message.append(getString(R.string.local_content_count));
				message.append(localCountText);
			}
		}
		return message.toString();
	}
}
