/*
 * Shows a dialog about one installed app: its details as a block of text, plus buttons to launch
 * it, uninstall it, open its store page or open the system's app settings. newInstance puts the
 * app entry in the fragment arguments. onCreate reads it back together with its latest backup
 * time, and onCreateDialog builds the view and text from both. The button listeners are separate
 * classes that call back into the package-private methods here through the entry field.
 */
package com.fenmeria.easebackup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.InstallLocation;
import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.Date;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.Toast;

public class AppInfoDialog extends DialogFragment {
	AppEntry entry;

    /**
     * Stays null when the app has no backup record, which leaves the last-backup line out of the
     * text.
     */
    private Date lastBackupTime = null;

	public static AppInfoDialog newInstance(AppEntry entry) {
		AppInfoDialog f = new AppInfoDialog();
		Bundle bundle = new Bundle();
		// Keeping the entry in the arguments lets a recreated fragment get it back, since onCreate
		// reads it from there.
		bundle.putParcelable("app_entry", entry);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		entry = getArguments().getParcelable("app_entry");
		// A missing entry fails at once, because every later method dereferences it.
		if (entry == null) {
			throw new IllegalArgumentException();
		}
        HistoryRecord record = entry.getLatestBackupRecord(getActivity());
        if (record != null) {
            lastBackupTime = record.getDate();
        }
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not being shown as a dialog.
        if (dialog != null) {
            // Keeps a stray touch outside the dialog from closing it.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_app_info_and_shortcut, null, false);

		// set up event listeners
		Button launch = (Button) view.findViewById(R.id.launch);
		launch.setOnClickListener(new LaunchAppListener(this));

		Button uninstall = (Button) view.findViewById(R.id.uninstall);
		uninstall.setOnClickListener(new UninstallAppListener(this));

		Button play = (Button) view.findViewById(R.id.play_link);
		play.setOnClickListener(new GooglePlayListener(this));

		Button appInfo = (Button) view.findViewById(R.id.app_info);
		appInfo.setOnClickListener(new AppInfoListener(this));

		TextView message = (TextView) view.findViewById(R.id.message);
		message.setText(buildInfoText());

		return new AlertDialog.Builder(getActivity())
			.setTitle(entry.getAppName()).setView(view).create();
	}

	/**
	 * Each field is a label resource followed by its value, with a blank line between fields.
	 * Sizes go through the shared file-size formatter, and times use a fixed year-month-day
	 * hour:minute pattern.
	 */
	private String buildInfoText() {
		StringBuilder builder = new StringBuilder();
		builder.append(getString(R.string.app_package_name))
			.append(entry.getPackageName())
			.append("\n\n")
			.append(getString(R.string.app_version_name))
			.append(entry.getVersionName())
			.append("\n\n")
            .append(getString(R.string.app_install_location))
            .append(entry.getAppInstallLocation() == InstallLocation.INTERNAL ? getString(R.string.internal_stroage) : getString(R.string.external_storage))
			.append("\n\n")
			.append(getString(R.string.app_code_size))
			.append(SystemUtils.formatFileSize(getActivity(), entry.getCodeSize(getActivity())))
			.append("\n\n")
			.append(getString(R.string.app_data_size))
			.append(SystemUtils.formatFileSize(getActivity(), entry.getDataSize(getActivity())))
			.append("\n\n")
			.append(getString(R.string.app_cache_size))
			.append(SystemUtils.formatFileSize(getActivity(), entry.getCacheSize(getActivity())))
			.append("\n\n")
			.append(getString(R.string.app_install_time))
			.append(DateFormat.format("yyyy-MM-dd kk:mm", entry.getInstallTime()));
        if (lastBackupTime != null) {
            builder.append("\n\n")
                    .append(getString(R.string.last_backup_time))
                    .append(DateFormat.format("yyyy-MM-dd kk:mm", lastBackupTime));
        }
		return builder.toString();
	}

	final void launchApp(Context context, String packageName) {
		PackageManager pManager = context.getPackageManager();
		// Returns null when the package has no launcher activity, which is reported with a short
		// toast instead of starting anything.
		Intent intent = pManager.getLaunchIntentForPackage(packageName);
		if (intent == null) {
			Toast.makeText(context, R.string.app_cannot_be_launched, Toast.LENGTH_SHORT).show();
		} else {
			// The new-task flag starts the app in its own task rather than on top of this one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	void uninstallApp(String packageName) {
		Intent intent = new Intent(Intent.ACTION_DELETE);
		// The package URI names which app the delete action should remove.
		intent.setData(Uri.fromParts("package", packageName, null));
		startActivity(intent);
	}

	final void showAppDetails(String packageName) {
		Intent intent = new Intent();
		// Gingerbread and later have a public settings action for an app's details page. Older
		// systems get the settings app's details screen by class name, with the package in the pkg
		// extra.
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", packageName, null));
		} else {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra("pkg", packageName);
		}
		startActivity(intent);
	}

	final void openInPlayStore(String packageName) {
		// If no app handles the market URI, starting it throws, the exception is caught, and the
		// click does nothing.
		try {
			Uri uri = Uri.parse("market://details?id=" + packageName);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
        }
	}
}
