package com.fenmeria.easebackup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.fenmeria.easebackup.action.ActionTask;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The progress screen: one row per task of WorkerService, with its state, progress, result and
 * cancel button.
 */
public class ActionProgressActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // HoloEverywhere installs its decor (a new android.R.id.content) at the first setContentView,
        // else only in onPostCreate, which would drop the fragment's view added before it
        setContentView(new FrameLayout(this));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ActionListFragment()).commit();
        }
    }

    /**
     * Binds WorkerService while it lives and mirrors the service's tasks in tasks, which is also
     * the lock ActionListAdapter reads under. All changes come on the main thread.
     */
    public static class ActionListFragment extends ListFragment implements WorkerService.ActionListener {
        final List<ActionTask> tasks = new ArrayList<ActionTask>();
        boolean bound = false;
        WorkerService workerService;
        private ActionServiceConnection connection;
        private ActionListAdapter adapter;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            adapter = new ActionListAdapter(this, getActivity());
            setListAdapter(adapter);
            connection = new ActionServiceConnection(this);
            getActivity().bindService(new Intent(getActivity(), WorkerService.class), connection,
                    Context.BIND_AUTO_CREATE);
        }

        /**
         * Called by the connection once workerService is set: takes the tasks the service already
         * has.
         */
        void onServiceBound() {
            synchronized (tasks) {
                tasks.clear();
                tasks.addAll(workerService.getTasks());
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onActionChanged(ActionTask task) {
            synchronized (tasks) {
                if (!tasks.contains(task)) {
                    tasks.add(task);
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onDestroy() {
            if (workerService != null) {
                workerService.setActionListener(null);
            }
            if (connection != null) {
                getActivity().unbindService(connection);
                bound = false;
            }
            super.onDestroy();
        }
    }
}
