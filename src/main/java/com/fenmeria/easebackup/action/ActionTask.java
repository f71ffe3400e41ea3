package com.fenmeria.easebackup.action;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenmeria.easebackup.R;

/**
 * Base of every task. start() is the one template: it fires the callback, keeps the state, the
 * last progress and the result, and calls the step execute(). A task cancelled before it starts
 * ends CANCELLED without running. A run that does not end FINISHED calls cleanup() to discard its
 * output. Tasks that travel in intents override writeToParcel and give a CREATOR; the state,
 * progress, result and callback are not parcelled.
 */
public abstract class ActionTask implements Parcelable {
	private volatile TaskState state = TaskState.PENDING;
	private volatile boolean cancelled = false;
	private volatile Progress progress;
	private volatile ActionResult result;
	private ActionCallback callback;
	private Bundle arguments;
	private CharSequence title;
	private Drawable icon;

	/**
	 * Runs the task on the calling thread and returns its result.
	 */
	public ActionResult start(Context context, Bundle arguments) {
		state = TaskState.RUNNING;
		if (callback != null) {
			callback.onStart(arguments);
		}
		ActionResult result;
		if (isCancelled()) {
			result = new ActionResultBuilder(context).setResultCode(ResultCode.CANCELLED)
					.setTitleRes(R.string.action_cancelled).build();
		} else {
			result = execute(context, arguments);
		}
		this.result = result;
		state = TaskState.FINISHED;
		if (result == null || result.getResultCode() != ResultCode.FINISHED) {
			cleanup();
		}
		onFinish(result);
		return result;
	}

	/**
	 * The task's work.
	 */
	protected abstract ActionResult execute(Context context, Bundle arguments);

	/**
	 * Removes the output of a run that did not finish.
	 */
	protected void cleanup() {
	}

	protected void onFinish(ActionResult result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}

	public void publishProgress(Progress progress) {
		this.progress = progress;
		if (callback != null) {
			callback.onProgress(progress);
		}
	}

	/**
	 * Sets the cancel flag; the running step checks it through isCancelled().
	 */
	public void cancel(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCallback(ActionCallback callback) {
		this.callback = callback;
	}

	public TaskState getState() {
		return state;
	}

	public Progress getProgress() {
		return progress;
	}

	public ActionResult getResult() {
		return result;
	}

	/**
	 * The arguments WorkerService passes to start().
	 */
	public Bundle getArguments() {
		return arguments;
	}

	public void setArguments(Bundle arguments) {
		this.arguments = arguments;
	}

	public CharSequence getTitle(Context context) {
		return title;
	}

	public void setTitle(CharSequence title) {
		this.title = title;
	}

	public Drawable getIcon(Context context) {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
