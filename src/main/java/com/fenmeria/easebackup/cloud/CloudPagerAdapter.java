/*
 * Supplies CloudBackupFragment's two pages, app backups at index 0 and user data at index 1. Both
 * are built once for the owner's provider, and their titles come from the owner's string
 * resources.
 */
package com.fenmeria.easebackup.cloud;

import android.support.v4.app.Fragment;

import com.fenmeria.easebackup.R;

import java.util.Arrays;
import java.util.List;

class CloudPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

	final CloudBackupFragment owner;

	private List<Fragment> fragments;

	public CloudPagerAdapter(CloudBackupFragment owner, android.support.v4.app.FragmentManager fm) {
		super(fm);
		this.owner = owner;
		// Reads owner.serviceType, so the owner's onCreate must have run first.
		fragments = Arrays.asList(
				(Fragment) NewAppBackupFragment.newInstance(owner.serviceType),
				(Fragment) NewUserDataBackupFragment.newInstance(owner.serviceType));
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		// Fixed at 2, matching the two fragments in the list.
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Any position other than 0 or 1 gets an empty title.
		String title = "";
		switch (position) {
		case 0:
			title = owner.getString(R.string.user_app);
			break;
		case 1:
			title = owner.getString(R.string.user_data);
			break;
		}
		return title;
	}
}
