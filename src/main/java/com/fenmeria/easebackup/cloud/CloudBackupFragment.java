/*
 * Hosts the cloud backup screen for one CloudProvider as a ViewPager with an app page and a
 * user-data page, supplied by CloudPagerAdapter. onCreate reads the starting page and provider,
 * onCreateView builds the pager and tab strip, and onActivityCreated attaches the adapter and
 * jumps to the starting page. PageChangeListener writes each newly selected page back into
 * initialPage and reports it to a CloudBackupHost parent. The options menu adds a backup-history
 * item with id 1 and hands all other menu work to the page currently shown.
 */
package com.fenmeria.easebackup.cloud;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.ThemeStyleables;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

public class CloudBackupFragment extends Fragment implements MenuItemHandler {

	private ViewPager pager;

	/**
	 * Starts as the requested page, or -1 when none was given. It is package-private so that
	 * PageChangeListener can overwrite it on every page change.
	 */
	int initialPage;

	/**
	 * Package-private because CloudPagerAdapter reads it when creating the two pages.
	 */
	CloudProvider serviceType;

	/**
	 * Cached in onCreate for PageChangeListener, which checks whether it is a CloudBackupHost.
	 */
	android.support.v4.app.Fragment parentFragment;

	private android.support.v4.app.FragmentPagerAdapter pagerAdapter;

	public static CloudBackupFragment newInstance(int initialPage,
			CloudProvider serviceType) {
		CloudBackupFragment fragment = new CloudBackupFragment();
		Bundle args = new Bundle();
		args.putInt("initial_page", initialPage);
		args.putSerializable("service_type", serviceType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("EaseBackup", "NewCloudBackupFragment onCreate");
		super.onCreate(savedInstanceState);
		// -1 marks the case where no initial page was given, so onActivityCreated leaves the pager
		// on its default page.
		initialPage = getArguments().getInt("initial_page", -1);
		serviceType = (CloudProvider) getArguments().getSerializable(
				"service_type");
		parentFragment = getParentFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cloud_backup_content,
				container, false);
		pager = (ViewPager) view.findViewById(R.id.pager);
		ViewPager.OnPageChangeListener listener = new PageChangeListener(this);
		pager.setOnPageChangeListener(listener);
		applyTabStyle((PagerTabStrip) view.findViewById(R.id.pager_title));
		return view;
	}

	/**
	 * Colors the tab strip from entries 4 and 5 of the CustomTheme styleable.
	 */
	private void applyTabStyle(PagerTabStrip strip) {
		// Passing a null AttributeSet means the values come only from the activity theme; missing
		// entries fall back to white.
		TypedArray array = getActivity().obtainStyledAttributes(null,
				ThemeStyleables.CustomTheme, 0, 0);

		strip.setTextColor(array.getColor(4, Color.WHITE));
		strip.setTabIndicatorColor(array.getColor(5, Color.WHITE));
		// Returns the TypedArray to the system; it must not be read after this.
		array.recycle();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("EaseBackup", "NewCloudBackupFragment onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// The adapter is created here rather than in onCreateView and uses the child
		// FragmentManager, so the pages are nested in this fragment. Until this runs,
		// getCurrentFragment returns null.
		pagerAdapter = new CloudPagerAdapter(this, getChildFragmentManager());
		pager.setAdapter(pagerAdapter);
		if (initialPage >= 0) {
			pager.setCurrentItem(initialPage);
		}
		((Activity) getActivity()).supportInvalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Id 1 is the value onOptionsItemSelected checks to recognise this item.
		MenuItem item = menu.add(0, 1, 0, R.string.action_view_backup_history);
		item.setIcon(R.drawable.ic_menu_backup_history_dark).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		android.support.v4.app.Fragment currentFragment = getCurrentFragment();
		// Lets the visible page add its own menu items after the history item.
		if (currentFragment instanceof Fragment) {
			((Fragment) currentFragment).onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		// The history item reports the current page to a CloudBackupHost parent and selects action
		// bar navigation item 1. It counts as handled even when there is no action bar.
		if (item.getItemId() == 1) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				android.support.v4.app.Fragment parentFragment = getParentFragment();
				if (parentFragment instanceof CloudBackupHost) {
					((CloudBackupHost) parentFragment).setCurrentPage(initialPage);
				}
				actionBar.setSelectedNavigationItem(1);
			}
			consumed = true;
		} else {
			// Any other item goes to the visible page, and the result is whatever that page
			// returns.
			android.support.v4.app.Fragment currentFragment = getCurrentFragment();
			if (currentFragment instanceof Fragment) {
				consumed = ((Fragment) currentFragment)
						.onOptionsItemSelected(item);
			}
		}
		return consumed;
	}

	/**
	 * Forwards the selection only when the visible page is itself a MenuItemHandler; otherwise it
	 * is ignored.
	 */
	@Override
	public void onMenuItemSelected(MenuItem item) {
		android.support.v4.app.Fragment currentFragment = getCurrentFragment();
		if (currentFragment instanceof MenuItemHandler) {
			((MenuItemHandler) currentFragment).onMenuItemSelected(item);
		}
	}

	/**
	 * Returns the adapter's own page instance at the pager's current index, or null before
	 * onActivityCreated has set the adapter.
	 */
	private android.support.v4.app.Fragment getCurrentFragment() {
		return pagerAdapter == null ? null : pagerAdapter.getItem(pager
				.getCurrentItem());
	}
}
