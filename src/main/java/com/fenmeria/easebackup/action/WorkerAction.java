package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Bundle;

/**
 * A task that travels in intents and hands its run to a worker task made for it: the worker's
 * progress is this task's, a cancel reaches the worker, and the worker's result is this task's.
 */
abstract class WorkerAction extends ActionTask {

	private volatile ActionTask worker;

	/**
	 * The worker of one run.
	 */
	abstract ActionTask createWorker();

	@Override
	protected ActionResult execute(Context context, Bundle arguments) {
		ActionTask task = createWorker();
		task.setCallback(new ActionCallback() {
			@Override
			public void onStart(Bundle arguments) {
			}

			@Override
			public void onProgress(Progress progress) {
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
