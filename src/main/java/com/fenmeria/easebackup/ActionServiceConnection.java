/*
 * Connects an action list fragment to the worker service. On connect it sets the fragment's bound
 * flag, takes the service from the binder, registers the fragment as the service's action
 * listener, and then calls onServiceBound.
 */
package com.fenmeria.easebackup;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class ActionServiceConnection implements ServiceConnection {
    final ActionProgressActivity.ActionListFragment fragment;

    ActionServiceConnection(ActionProgressActivity.ActionListFragment actionListFragment) {
        fragment = actionListFragment;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        fragment.bound = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        fragment.bound = true;
        // The binder must be a WorkerBinder, or the cast throws ClassCastException.
        fragment.workerService = ((WorkerBinder) service).getService();
        fragment.workerService.setActionListener(fragment);
        fragment.onServiceBound();
    }
}
