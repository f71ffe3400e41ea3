package com.fenmeria.easebackup;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;

import com.fenmeria.easebackup.action.ActionCallback;
import com.fenmeria.easebackup.action.ActionResult;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.BackupArgsBuilder;
import com.fenmeria.easebackup.action.HistoryActionResult;
import com.fenmeria.easebackup.action.Progress;
import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.action.TaskState;
import com.fenmeria.easebackup.data.BackupableEntry;
import com.fenmeria.easebackup.data.RestoreIntent;
import com.fenmeria.easebackup.schedules.WakeLockHelper;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.storage.HistoryException;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the tasks it is started with, one at a time, on one worker thread. The intent carries them
 * under "extra_action_list": RestoreIntents and BackupableEntries (apps and user data), each turned
 * into its task, or ready ActionTasks. A task without arguments of its own gets the backup arguments
 * (the current storage's EaseBackup folder), and a finished backup's record is saved into the local
 * history. The listener hears on the main thread of every task added, started, progressed or
 * finished. The service stops itself when no task is left to run.
 */
public class WorkerService extends Service {

    /**
     * Told on the main thread whenever a task is added or changes state, progress or result.
     */
    public interface ActionListener {
        void onActionChanged(ActionTask task);
    }

    private final List<ActionTask> tasks = new ArrayList<ActionTask>();
    private final WorkerBinder binder = new WorkerBinder(this);
    private Handler handler;
    private ActionListener listener;
    /** Guarded by tasks; null when no worker thread runs. */
    private Thread worker;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<ActionTask> added = new ArrayList<ActionTask>();
        ArrayList<Parcelable> actions = intent == null ? null : intent.<Parcelable>getParcelableArrayListExtra("extra_action_list");
        if (actions != null) {
            for (Parcelable item : actions) {
                ActionTask task = item instanceof RestoreIntent ? ((RestoreIntent) item).buildRestoreAction(this)
                        : item instanceof BackupableEntry ? ((BackupableEntry) item).buildBackupAction() : (ActionTask) item;
                if (task.getArguments() == null) {
                    BackupManager manager = BackupManager.getInstance(this);
                    task.setArguments(new BackupArgsBuilder().setBackupPath(manager.getDefaultDir())
                            .setSdCardRootPath(manager.getPrimaryDir()).toBundle());
                }
                if (task.getTitle(this) == null && item instanceof BackupableEntry) {
                    task.setTitle(((BackupableEntry) item).getEntryType().getLabel(this));
                }
                task.setCallback(new TaskCallback(task));
                added.add(task);
            }
        }
        synchronized (tasks) {
            tasks.addAll(added);
            lastStartId = startId;
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runTasks();
                    }
                }, "WorkerService");
                worker.start();
            }
        }
        for (ActionTask task : added) {
            notifyChanged(task);
        }
        return START_NOT_STICKY;
    }

    private void runTasks() {
        while (true) {
            ActionTask next = null;
            int stopId = 0;
            synchronized (tasks) {
                for (ActionTask task : tasks) {
                    if (task.getState() == TaskState.PENDING) {
                        next = task;
                        break;
                    }
                }
                if (next == null) {
                    worker = null;
                    stopId = lastStartId;
                }
            }
            if (next == null) {
                // The wake lock a backup plan's alarm took is let go once its tasks have run.
                WakeLockHelper.releaseWakeLock();
                // A start that came in after the list was found empty has a newer id, so this
                // does not stop the service.
                stopSelf(stopId);
                return;
            }
            next.start(this, next.getArguments());
        }
    }

    /**
     * A copy of every task given to this service, in order.
     */
    public List<ActionTask> getTasks() {
        synchronized (tasks) {
            return new ArrayList<ActionTask>(tasks);
        }
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    void notifyChanged(final ActionTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ActionListener current = listener;
                if (current != null) {
                    current.onActionChanged(task);
                }
            }
        });
    }

    /**
     * Passes every callback of one task on to the listener.
     */
    private class TaskCallback implements ActionCallback {
        private final ActionTask task;

        TaskCallback(ActionTask task) {
            this.task = task;
        }

        @Override
        public void onStart(Bundle arguments) {
            notifyChanged(task);
        }

        @Override
        public void onProgress(Progress progress) {
            notifyChanged(task);
        }

        @Override
        public void onResult(ActionResult result) {
            if (result instanceof HistoryActionResult && result.getResultCode() == ResultCode.FINISHED) {
                try {
                    // deleteEntry adds the record to its .history file
                    BackupManager.getInstance(WorkerService.this).deleteEntry(((HistoryActionResult) result).getHistory(), false);
                } catch (HistoryException e) {
                    e.printStackTrace();
                }
            }
            notifyChanged(task);
        }
    }
}
