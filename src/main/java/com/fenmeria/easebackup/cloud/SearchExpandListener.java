/*
 * Handles opening and closing the fragment's search view, recording an analytics event on opening
 * and resetting the filter on closing.
 */
package com.fenmeria.easebackup.cloud;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.google.analytics.tracking.android.EasyTracker;

class SearchExpandListener implements OnActionExpandListener {


    final NewAppBackupFragment fragment;

    SearchExpandListener(NewAppBackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemActionExpand(final MenuItem item) {
        EasyTracker.getTracker().sendEvent("Cloud Backup", "Search App", null, null);
        // Returning true lets the search view expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(final MenuItem item) {
        // Clearing the shared query first keeps later loads unfiltered. The filter then runs with
        // null to bring back the full list.
        fragment.searchQuery = null;
        fragment.adapter.getFilter().filter(fragment.searchQuery);
        return true;
    }
}
