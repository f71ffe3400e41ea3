/*
 * Hosts a tabbed pager of cloud backup pages for one provider, plus the clear-all command.
 * onCreate pulls the history and arguments; onActivityCreated either asks the host to reload when
 * there is no history yet or attaches the pager adapter on the child fragment manager. Menu
 * building and item clicks are forwarded to the current page's fragment. Clearing runs through
 * ClearBackupDialog and DeletingCloudBackupDialog, and the result comes back here by request code
 * and is shown by ClearResultRunnable.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.ThemeStyleables;
import com.fenmeria.easebackup.storage.BackupHistory;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

public class ViewCloudBackupFragment extends Fragment {

	private ViewPager pager;
	private ViewCloudPagerAdapter pagerAdapter;
	/**
	 * The activity cast as CloudBackupProvider; ClearResultRunnable uses it to reload after a
	 * successful clear.
	 */
	CloudBackupProvider host;
	BackupHistory history;
	/**
	 * Page to open once the adapter is set; -1 means no page was requested, and
	 * ViewCloudPageChangeListener overwrites it with each selected page.
	 */
	int initialPage;
	CloudProvider serviceType;
	android.support.v4.app.Fragment parentFragment;
	
	public static ViewCloudBackupFragment newInstance(int initialPage, CloudProvider serviceType) {
		ViewCloudBackupFragment fragment = new ViewCloudBackupFragment();
		Bundle args = new Bundle();
		args.putInt("initial_page", initialPage);
		args.putSerializable("service_type", serviceType);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("EaseBackup", "ViewCloudBackupFragment onCreate");
		super.onCreate(savedInstanceState);
		FragmentActivity activity = getActivity();
		try {
			host = (CloudBackupProvider) activity;
		} catch (ClassCastException ex) {
			throw new ClassCastException(activity.toString() + " must implement CloudBackupDataHolder");
		}
		// History may be null here; onActivityCreated then reloads instead of building the pager.
		history = host.getBackupHistory();
		// get parameters
		Bundle args = getArguments();
		this.initialPage = args.getInt("initial_page", -1);
		this.serviceType = (CloudProvider) args.getSerializable("service_type");
		// Kept so that page changes can be reported to a parent implementing CloudBackupHost.
		this.parentFragment = getParentFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_cloud_backup_content, container, false);
		this.pager = (ViewPager) layout.findViewById(R.id.pager);
		// The listener records each selected page and reports it to a parent CloudBackupHost.
		pager.setOnPageChangeListener(new ViewCloudPageChangeListener(this));
		styleTabStrip((PagerTabStrip) layout.findViewById(R.id.pager_title));
		return layout;
	}
	
	private void styleTabStrip(PagerTabStrip pagerTabStrip) {
		// Reads the text and indicator colours from the CustomTheme styleable at entries 4 and 5,
		// falling back to white; recycle returns the TypedArray once both are read.
		TypedArray a = getActivity().obtainStyledAttributes(null, ThemeStyleables.CustomTheme, 0, 0);
		pagerTabStrip.setTextColor(a.getColor(4, Color.WHITE));
		pagerTabStrip.setTabIndicatorColor(a.getColor(5, Color.WHITE));
		a.recycle();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("EaseBackup", "ViewCloudBackupFragment onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// Without history there is nothing to page through, so no adapter is set and the host is
		// asked to reload.
		if (history == null) {
			host.reloadBackups();
		} else {
			// don't use getFragmentManager() here
			pagerAdapter = new ViewCloudPagerAdapter(this, getChildFragmentManager());
			pager.setAdapter(pagerAdapter);
			// A negative value leaves the pager on whatever item it starts with.
			if (initialPage >= 0) {
				pager.setCurrentItem(initialPage);
			}
			((Activity) getActivity()).supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.view_cloud_backup_options_menu, menu);
		// menu from children 
		android.support.v4.app.Fragment fragment = getCurrentPageFragment();
		if (fragment instanceof org.holoeverywhere.app.Fragment) {
			org.holoeverywhere.app.Fragment f = (org.holoeverywhere.app.Fragment) fragment;
			f.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = false;
		// Clear is handled here; any other id goes to the current page fragment and reports false
		// if there is no such fragment.
		switch (item.getItemId()) {
		case R.id.clear_cloud_backup:
			EasyTracker.getTracker().sendEvent("Cloud Backup", "Clear All Backups", null, null);
			showClearDialog();
			handled = true;
			break;
		default:
			android.support.v4.app.Fragment fragment = getCurrentPageFragment();
			if (fragment instanceof org.holoeverywhere.app.Fragment) {
				org.holoeverywhere.app.Fragment f = (org.holoeverywhere.app.Fragment) fragment;
				handled = f.onOptionsItemSelected(item);
			}
			break;
		}
		
		return handled;
	}
	
	private android.support.v4.app.Fragment getCurrentPageFragment() {
		// Null until onActivityCreated has set the adapter, which happens only when history was
		// present.
		return pagerAdapter == null ? null : pagerAdapter.getItem( pager.getCurrentItem() );
	}
	
	private void showClearDialog() {
		ClearBackupDialog dialog = new ClearBackupDialog(this);
		dialog.show(getFragmentManager());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// The request code set by ConfirmClickListener
		if (requestCode == CloudBackupListFragment.REQUEST_DELETE_CLOUD_ACTION) {
			// Clear all backup, result from DeletingCloudBackupDialog
			if (data != null) {
				// The result goes through runOnUiThread so the toast and reload run on the UI
				// thread.
				FragmentActivity activity = getActivity();
				activity.runOnUiThread(new ClearResultRunnable(this, data));
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
