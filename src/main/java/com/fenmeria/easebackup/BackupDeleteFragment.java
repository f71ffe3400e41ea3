package com.fenmeria.easebackup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenmeria.easebackup.action.DeletingBackupStrategy;
import com.fenmeria.easebackup.history.AppHistory;
import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.history.HistoryCursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The "Delete backup" page: the restore screen's list of app backups, where the checked rows
 * delete backups instead. "delete" removes the record the row's cursor points at (the newest, or
 * the version picked in RecordDetailDialogFragment), "delete_all" every record of the app. The
 * deletes run in WorkerService.
 */
public class BackupDeleteFragment extends AppRestoreFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // this is the delete page
        menu.removeItem(R.id.delete_backup);
    }

    @Override
    protected boolean onCreateRestoreMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.cab_delete_backup_actions, menu);
        return true;
    }

    @Override
    protected boolean onRestoreItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.delete:
            deleteSelected(false);
            return true;
        case R.id.delete_all:
            deleteSelected(true);
            return true;
        default:
            return super.onRestoreItemSelected(item);
        }
    }

    /**
     * One strategy per checked row, titled with the app's name. The action mode ends, since the
     * rows are going.
     */
    private void deleteSelected(boolean all) {
        ArrayList<DeletingBackupStrategy> actions = new ArrayList<DeletingBackupStrategy>();
        for (Object obj : getSelectedItems()) {
            HistoryCursor cursor = (HistoryCursor) obj;
            AppHistory group = (AppHistory) cursor.getList();
            DeletingBackupStrategy action;
            if (all) {
                Set<Date> dates = new HashSet<Date>();
                for (HistoryRecord record : group.getRecords()) {
                    dates.add(record.getDate());
                }
                action = new DeletingBackupStrategy.BatchDeletingAppBackupStragegy(group.getPackageName(), dates);
            } else {
                action = new DeletingBackupStrategy.DeletingAppBackupStragegy(group.getPackageName(),
                        cursor.getCurrentRecord().getDate());
            }
            action.setTitle(group.getAppName());
            actions.add(action);
        }
        if (!actions.isEmpty()) {
            runActions(actions);
            finishActionMode();
        }
    }
}
