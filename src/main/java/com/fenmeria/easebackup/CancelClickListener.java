package com.fenmeria.easebackup;

import android.view.View;

import com.fenmeria.easebackup.action.ActionTask;

/**
 * Cancel button of a task row: cancels the task in the view's tag.
 */
class CancelClickListener implements View.OnClickListener {
    final ActionListAdapter adapter;

    CancelClickListener(ActionListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        ActionTask task = (ActionTask) v.getTag();
        if (task != null) {
            task.cancel(true);
        }
    }
}
