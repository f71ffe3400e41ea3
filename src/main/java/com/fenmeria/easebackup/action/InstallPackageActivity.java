package com.fenmeria.easebackup.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles easebackup.action.install_package: hands the APK in the intent's data to the system
 * installer and, from its result, broadcasts easebackup.action.package_install_finished (success)
 * or easebackup.action.package_install_cancelled (anything else, also when the installer cannot
 * be started), so that AppRestoreAction's wait ends.
 */
public class InstallPackageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			install.setData(getIntent().getData());
			install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
			try {
				startActivityForResult(install, 1);
			} catch (RuntimeException e) {
				finishWith(false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		finishWith(resultCode == RESULT_OK);
	}

	private void finishWith(boolean succeeded) {
		Intent result = new Intent(succeeded ? "easebackup.action.package_install_finished"
				: "easebackup.action.package_install_cancelled");
		result.setPackage(getPackageName());
		sendBroadcast(result);
		finish();
	}
}
