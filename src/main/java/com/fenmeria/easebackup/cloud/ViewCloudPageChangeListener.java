/*
 * Tracks the selected pager page in the fragment's initialPage, so a later onActivityCreated
 * reopens it, and tells a CloudBackupHost parent about it.
 */
package com.fenmeria.easebackup.cloud;

import android.support.v4.view.ViewPager;

class ViewCloudPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

	final ViewCloudBackupFragment owner;
	
	ViewCloudPageChangeListener(ViewCloudBackupFragment fragment) {
		this.owner = fragment;
	}
	
	@Override
	public void onPageSelected(int position) {
		owner.initialPage = position;
		if (owner.parentFragment instanceof CloudBackupHost) {
			((CloudBackupHost) owner.parentFragment).setCurrentPage(owner.initialPage);
		}
	}
	
}
