package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Bundle;

/**
 * A task that travels in intents and hands its run to a worker task made for it: the worker's
 * progress is this task's, a cancel reaches the worker, and the worker's result is this task's.
 */
public abstract class WorkerAction extends ActionTask {

	private volatile ActionTask worker;

	/**
	 * The worker of one run.
	 */
	protected abstract ActionTask createWorker(Context context);

	@Override
	protected ActionResult execute(Context context, Bundle arguments) {
		return runWorker(context, createWorker(context), arguments, null);
	}

	/**
	 * Runs the task on this thread as this one's worker, with the arguments; its progress is this
	 * task's, with the message instead of its own when one is given.
	 */
	protected ActionResult runWorker(Context context, ActionTask task, Bundle arguments, final String message) {
		task.setCallback(new ActionCallback() {
			@Override
			public void onStart(Bundle arguments) {
			}

			@Override
			public void onProgress(Progress progress) {
				if (message != null) {
					progress.setMessage(message);
				}
				publishProgress(progress);
			}

			@Override
			public void onResult(ActionResult result) {
			}
		});
		worker = task;
		task.cancel(isCancelled());
		return task.start(context, arguments);
	}

	@Override
	public void cancel(boolean cancelled) {
		super.cancel(cancelled);
		ActionTask task = worker;
		if (task != null) {
			task.cancel(cancelled);
		}
	}
}
