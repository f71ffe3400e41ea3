/*
 * Turns the text typed in the search view into a filter on the fragment's adapter, keeping the
 * text in the fragment's searchQuery.
 */
package com.fenmeria.easebackup.cloud;

import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;

class SearchQueryListener implements OnQueryTextListener {
    final NewAppBackupFragment fragment;

    SearchQueryListener(NewAppBackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Returning false leaves submit to the search view; the fragment turns off its submit
        // button anyway.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Empty text is stored as null, so onLoadFinished's emptiness check skips filtering. The
        // query is stored even when filtering is off.
        fragment.searchQuery = TextUtils.isEmpty(newText) ? null : newText;
        if (fragment.adapter instanceof Filterable) {
            if (!fragment.adapter.isFilterEnabled()) {
                // With filtering disabled, false is returned so the search view handles the change
                // itself.
                return false;
            } else {
                final Filter filter = fragment.adapter.getFilter();
                if (filter != null) {
                    filter.filter(fragment.searchQuery);
                }
            }
        }
        return true;
    }
}
