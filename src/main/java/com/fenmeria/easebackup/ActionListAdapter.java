/*
 * Feeds a list view with one row per action task held by the owning fragment, drawing each task's
 * icon, title, status text, progress and buttons. getView reuses or inflates a row and passes it
 * to bindItem. bindItem picks texts and visibilities from the task's state (pending, running or
 * finished), then calls updateProgress for the progress widgets. Reads of the task list lock on
 * that list itself, and each kind of button shares one listener that finds its task through the
 * view tag.
 */
package com.fenmeria.easebackup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmeria.easebackup.action.ActionResult;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.Progress;
import com.fenmeria.easebackup.action.TaskState;

import org.holoeverywhere.LayoutInflater;

class ActionListAdapter extends BaseAdapter {
	final ActionProgressActivity.ActionListFragment fragment;
	Context context;
	LayoutInflater inflater;

	public ActionListAdapter(ActionProgressActivity.ActionListFragment fragment, Context context) {
		this.fragment = fragment;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		// Locks on the same list object the fragment holds, so the size and get calls never see it
		// half-changed by other code that holds the same lock.
		synchronized (fragment.tasks) {
			return fragment.tasks.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (fragment.tasks) {
			return fragment.tasks.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow a task if the list changes order.
		return position;
	}

	/**
	 * One listener per button kind serves every row; each click finds its task from the tag set in
	 * bindItem.
	 */
	private View.OnClickListener cancelClickListener = new CancelClickListener(this);
    private View.OnClickListener detailsClickListener = new DetailsClickListener(this);

	/**
	 * Rows are recycled, so every visibility, text, listener and tag is set on each call rather
	 * than taken from the inflated layout. For example, the details button starts hidden and is
	 * shown only for a finished task whose result has details.
	 */
	public void bindItem(View view, ActionTask item) {
		ImageView iconView = (ImageView) view.findViewById(R.id.icon);
		iconView.setImageDrawable(item.getIcon(context));
		TextView titleTextView = (TextView) view.findViewById(R.id.title);
		titleTextView.setVisibility(View.VISIBLE);
		TextView extraInfoTextView = (TextView) view.findViewById(R.id.extra_info);
		extraInfoTextView.setVisibility(View.VISIBLE);
        Button details = (Button) view.findViewById(R.id.button);
        details.setVisibility(View.GONE);
        details.setOnClickListener(detailsClickListener);
        details.setTag(item);
		TaskState state = item.getState();
		Progress progress = item.getProgress();
		if (state == TaskState.PENDING) {
			extraInfoTextView.setVisibility(View.VISIBLE);
			extraInfoTextView.setText(R.string.msg_waiting);
			titleTextView.setText(item.getTitle(context));
		} else if (state == TaskState.RUNNING) {
			if (progress != null && !TextUtils.isEmpty(progress.getMessage())) {
				extraInfoTextView.setVisibility(View.VISIBLE);
				extraInfoTextView.setText(progress.getMessage());
			} else {
				extraInfoTextView.setVisibility(View.GONE);
			}
			titleTextView.setText(item.getTitle(context));
		} else if (state == TaskState.FINISHED) {
			ActionResult result = item.getResult();
			String title = null;
			String subtitle = null;
			// A finished task with no result leaves both texts null, which hides both lines below.
			if (result != null) {
				title = result.getTitle();
				subtitle = result.getMessage();
			}
			titleTextView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
			titleTextView.setText(title);
			extraInfoTextView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
			extraInfoTextView.setText(subtitle);
            if (result != null && result.hasDetails()) {
                details.setVisibility(View.VISIBLE);
            }
		}
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.VISIBLE);
		TextView progressTextView = (TextView) view.findViewById(R.id.current_progress);
		progressTextView.setVisibility(View.VISIBLE);
		updateProgress(progressBar, progressTextView, item);

		ImageButton cancelBtn = (ImageButton) view.findViewById(R.id.cancel_btn);
		cancelBtn.setVisibility(View.VISIBLE);
		cancelBtn.setOnClickListener(cancelClickListener);
		cancelBtn.setTag(item);
		// Overrides the visible state set above: a finished task cannot be cancelled, so its
		// button is hidden.
		cancelBtn.setVisibility(state == TaskState.FINISHED ? View.GONE : View.VISIBLE);
	}

	/**
	 * Pending and finished tasks show no progress. A running task gets an indeterminate bar plus
	 * the progress display text, or no text if it has reported no progress yet.
	 */
	private void updateProgress(ProgressBar progressBar, TextView progressInfoView, ActionTask item) {
		TaskState state = item.getState();
		if (state == TaskState.PENDING) {
			progressBar.setVisibility(View.GONE);
			progressInfoView.setVisibility(View.GONE);
		} else if (state == TaskState.RUNNING) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setIndeterminate(true);
			Progress progress = item.getProgress();
			progressInfoView.setVisibility(progress == null ? View.GONE : View.VISIBLE);
			progressInfoView.setText(progress == null ? null : progress.getDisplayText(context));
		} else if (state == TaskState.FINISHED) {
			progressBar.setVisibility(View.GONE);
			progressInfoView.setVisibility(View.GONE);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.action_item_info, parent, false);
		}
		bindItem(view, (ActionTask) getItem(position));
		return view;
	}
}
