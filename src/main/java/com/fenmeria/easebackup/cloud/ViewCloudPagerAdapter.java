/*
 * Builds the pages shown for one cloud service. The constructor asks the service whether it is
 * logged in and whether it supports sync, and adds an application-list page and then a backup-list
 * page for each yes. getItem creates each page's fragment on first request and keeps it by page
 * type; getPageTitle labels pages by that same type.
 */
package com.fenmeria.easebackup.cloud;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.storage.CloudServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ViewCloudPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

	final ViewCloudBackupFragment owner;
	private List<Integer> pageTypes = new ArrayList<Integer>();
	private Map<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();
	private int pageCount;

	public ViewCloudPagerAdapter(ViewCloudBackupFragment owner, FragmentManager fragmentManager) {
		super(fragmentManager);
		this.owner = owner;
		// The page set is fixed here, e.g. a logged-in Box service, whose supportsSync returns
		// false, gets only the application-list page.
		CloudService service = CloudServiceManager.getInstance(owner.getActivity()).getService(owner.serviceType);
		// page type 1: application list, page type 2: backup list
		if (service.isLoggedIn()) {
			pageCount++;
			pageTypes.add(1);
		}
		if (service.supportsSync()) {
			pageCount++;
			pageTypes.add(2);
		}
	}

	@Override
	public Fragment getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		if (position < 0 || position >= getCount()) {
			return null;
		}
		
		int fragmentType = pageTypes.get(position);
		// Fragments are cached by type, so repeated calls for a position return the same instance.
		Fragment fragment = fragments.get(fragmentType);
		if (fragment == null) {
			switch (fragmentType) {
			case 1:
				fragment = CloudAppListFragment.newInstance(owner.serviceType);
				break;
			case 2:
				fragment = CloudBackupListFragment.newInstance(owner.serviceType);
				break;
			}
			fragments.put(fragmentType, fragment);
		}
		
		return fragment;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	  public CharSequence getPageTitle(int position) {
		String title = "";
		switch (pageTypes.get(position)) {
		case 1:
			title = owner.getString(R.string.user_app);
			break;
		case 2:
			title = owner.getString(R.string.user_data);
			break;
		}
		return title;
	}
}
