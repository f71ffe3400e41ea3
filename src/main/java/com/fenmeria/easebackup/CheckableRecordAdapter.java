/*
 * Adapter base that wraps history groups in cursors and uses a row layout with a checkbox.
 * Subclasses bind the rows and share one change listener across all checkboxes.
 */
package com.fenmeria.easebackup;

import android.content.Context;
import android.widget.CompoundButton;

import com.fenmeria.easebackup.history.HistoryCursor;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.history.PositionListener;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

abstract class CheckableRecordAdapter extends RecordListAdapter<HistoryCursor> {

    /**
     * A single listener serves every row; the tag on each checkbox tells it which position
     * changed.
     */
    protected CompoundButton.OnCheckedChangeListener checkListener = new CheckedChangeListener(this);

    public CheckableRecordAdapter(Context context) {
        super(context);
    }

    /**
     * Groups with no records are left out. A null or empty list clears the items.
     */
    public void setRecords(List<HistoryList> historyLists, PositionListener positionListener) {
        List<HistoryCursor> cursors = null;
        if (!SystemUtils.isCollectionEmpty(historyLists)) {
            cursors = new ArrayList<HistoryCursor>();
            for (HistoryList historyList : historyLists) {
                // Each kept group gets its own cursor, and the position listener is attached to
                // every cursor, so a version change can refresh that group's row.
                if (historyList.getRecordCount() >= 1) {
                    HistoryCursor cursor = new HistoryCursor(historyList);
                    cursor.setListener(positionListener);
                    cursors.add(cursor);
                }
            }
        }
        super.setItems(cursors);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.backup_record_info_with_checkbox;
    }

}
