/*
 * Stores each selected page index in CloudBackupFragment.initialPage and passes it to the parent
 * fragment when that parent implements CloudBackupHost.
 */
package com.fenmeria.easebackup.cloud;

class PageChangeListener extends android.support.v4.view.ViewPager.SimpleOnPageChangeListener {

	final CloudBackupFragment owner;

	PageChangeListener(CloudBackupFragment owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onPageSelected(int position) {
		owner.initialPage = position;
		if (owner.parentFragment instanceof CloudBackupHost) {
			((CloudBackupHost) owner.parentFragment).setCurrentPage(owner.initialPage);
		}
	}
}
