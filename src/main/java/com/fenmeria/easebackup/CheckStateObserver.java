package com.fenmeria.easebackup;

import android.database.DataSetObserver;
import android.os.Handler;

/**
 * Watches the list adapter of a SelectableListFragment. A change (a check, new items, a filter
 * result) posts one action-mode update, so a selection rule that unchecks and rechecks many rows
 * does not end and restart the action mode on the way.
 */
class CheckStateObserver extends DataSetObserver implements Runnable {
    final SelectableListFragment fragment;
    private final Handler handler = new Handler();

    CheckStateObserver(SelectableListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged() {
        handler.removeCallbacks(this);
        handler.post(this);
    }

    @Override
    public void onInvalidated() {
        onChanged();
    }

    @Override
    public void run() {
        fragment.updateActionMode();
    }
}
