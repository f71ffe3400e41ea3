package com.fenmeria.easebackup;

import android.view.View;

import com.fenmeria.easebackup.action.ActionResult;
import com.fenmeria.easebackup.action.ActionTask;

import org.holoeverywhere.app.AlertDialog;

/**
 * Details button of a finished task row: shows the full title and message of the result of the
 * task in the view's tag.
 */
class DetailsClickListener implements View.OnClickListener {
    final ActionListAdapter adapter;

    DetailsClickListener(ActionListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        ActionResult result = ((ActionTask) v.getTag()).getResult();
        new AlertDialog.Builder(adapter.context).setTitle(result.getTitle())
                .setMessage(result.getMessage()).setPositiveButton(R.string.close, null).show();
    }
}
